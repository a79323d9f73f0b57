/*
 * Lays out a graph of PromotionStep objects, keyed by uuid, as a grid of display cells for a
 * decision tree. The constructor places steps recursively from the start step into a scratch grid:
 * a step's next step or 'no' child goes directly below it, and a 'yes' child goes one row down in
 * the first column to the right that is free for the branch's depth. compactLayout then pushes
 * unlinked upper neighbours to the right, every step moves down one row, cells is sized from the
 * final positions, empty cells become blanks, and connectNode writes connector cells and lines
 * between steps. The grid exists only during construction; updateSelection, setSelectedId and
 * getNodeIds work on cells afterwards.
 */
package abbi.io.abbisdk;

import android.graphics.Point;

import abbi.io.abbisdk.model.PromotionStep;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Calculates and holds the positions of the decision tree
 */
public class DecisionTreeLayout {
	/**
	 * Width of cells, taken from the largest step column after compaction.
	 */
	public int columns;
	/**
	 * Height of cells; row 0 holds no step because every position is moved down one row before
	 * cells is built.
	 */
	public int rows;
	/**
	 * Number of steps in the map, and also the side length of the square scratch grid, so
	 * placement has at most this many columns and rows.
	 */
	public int nodeCount;
	/**
	 * Display cells indexed [x][y]: a StepElement at each step, connector TextValues on the paths
	 * between steps, and TextValue blanks everywhere else once the constructor completes.
	 */
	public BaseModel[][] cells;

	/**
	 * Scratch grid of step uuids indexed [column][row], kept in step with positions while placing
	 * and compacting; it is set to null during construction, after which methods that read it skip
	 * their grid work.
	 */
	public Integer[][] grid;
	/**
	 * Position of each placed step by uuid; shiftNodeDown edits these Points in place, moveNode
	 * replaces them, and the constructor adds one to every y before building cells.
	 */
	public HashMap<Integer, Point> positions;

	/**
	 * The steps run in a fixed order: placement and compaction need grid, sizing needs the final
	 * positions, numbering needs every step cell set, and connectNode needs the blanks in place.
	 */
	public DecisionTreeLayout(HashMap<Integer, PromotionStep> promotionMap, Integer startUuid, int screenWidth, boolean allowsInput) {
		try {
			this.positions = new HashMap<Integer, Point>();
			this.nodeCount = promotionMap.size();
			// With an empty map the grid is 0 by 0 and placeNode returns at once, because the
			// start step is not found.
			this.grid = new Integer[this.nodeCount][this.nodeCount];
			placeNode(promotionMap, startUuid, 0, 0);
			compactLayout(promotionMap);

			// We done with the grid now
			this.grid = null;

			// Find dimensions
			int x = 0;
			// With no positions, x and y stay 0 and corner stays -1, giving columns 1 and rows 1,
			// a single blank cell.
			int y = 0;
			// corner ends as the largest column holding a type 5 step, or -1 when there is none,
			// which can never equal x.
			int corner = -1;
			for (Integer uuid : this.positions.keySet()) {
				Point pos = this.positions.get(uuid);
				if (pos != null) {
					// Moving every step down one row keeps row 0 free, so the writes that
					// connectNode and drawElbow make at y - 1, the row above a target, never fall
					// below 0.
					pos.y += 1;
					if (pos.x > x) {
						x = pos.x;
					}
					if (pos.y > y) {
						y = pos.y;
					}
					PromotionStep step = promotionMap.get(uuid);
					if (step != null && step.stepType == 5 && (pos.x) > corner) {
						corner = pos.x;
					}
				}
			}

			// Add an extra column when a type 5 step sits in the rightmost column
			this.columns = ((corner == x) ? x+1 : x) + 1;
            // Example: largest column 2 with a type 5 step in column 2 gives columns 4, otherwise
            // 3; a largest shifted row of 4 gives rows 5.
            this.rows = y + 1;

			// Add elements to the grid
			this.cells = new BaseModel[this.columns][this.rows];
			for (Integer uuid : this.positions.keySet()) {
				PromotionStep step = promotionMap.get(uuid);
				Point point = this.positions.get(uuid);
				if (step != null && point != null) {
					// Steps of type 7 carry their own name and value
					NamedValue actionObject = step.stepType == 7 ? step.getPromotionInfo() : null;
					// A type 7 step whose getPromotionInfo returns null falls back to its display
					// text like any other step, and a null name becomes empty.
					String promotionName = actionObject == null ? step.getDisplayText() : actionObject.name;
					if (promotionName == null) {promotionName = "";}
					// Each StepElement receives the Point object taken from positions for that
					// step.
					this.cells[point.x][point.y] = new StepElement(
						step.stepType,
						promotionName,
						point.x == 0 && point.y == 1, // We're first if we're first and child of the parent
						step.isAutomationEnabled(),
						point,
						step.stepUuid,
						screenWidth,
						step.hasLayoutFlags(),
						actionObject == null ? null : actionObject.value,
						allowsInput,
						step.startPointSegmentId != null && step.startPointSegmentId > -1
					);
				}
			}
			// Number elements in a readable order, fill the gaps with blanks
			int c = 1;
			// Numbering is row-major: with 3 columns, steps at (1,1), (0,2) and (2,2) get
			// maxDisplays 1, 2 and 3.
			for (y = 0; y < this.rows; y++) {
				for (x = 0; x < this.columns; x++) {
					if (this.cells[x][y] != null) {
						((StepElement) this.cells[x][y]).maxDisplays = c;
						c += 1;
					}
					else {
						// Filling every other cell means drawElbow, which calls addLine on
						// whatever cell it reaches, never meets a null.
						this.cells[x][y] = new TextValue("blank");
					}
				}
			}
			// Add the links
			connectNode(promotionMap, startUuid);
		}
		catch (Exception ex) {
			// Any exception stops construction here and is logged, leaving the object partly
			// built, for example with grid still set or cells null.
			SynoTorLog.error(ex.getMessage());
		}
	}

	/**
	 * Returns the first column from startColumn up to nodeCount - 1 whose grid cells in rows row
	 * to maxRow inclusive are all empty, or -1 when none is found or an exception is caught. In
	 * startColumn only, a cell whose left neighbour holds a step with a nextStepMap but no 'yes'
	 * entry also rules the column out. Example: startColumn 1, rows 2 to 4, grid[1][3] taken, so
	 * column 2 is tested next without the left check. With grid null, startColumn is returned.
	 */
	public final int findFreeRow(int startColumn, int row, int maxRow, HashMap<Integer, PromotionStep> promotionMap) {
        try {
            int column = startColumn;
            while (column < this.nodeCount) {
                boolean available = true;
                for (int r = row; r <= maxRow; r++) {
                    if (this.grid != null && this.grid[column][r] != null) {
                        // Blocked
                        available = false;
                        break;
                    }
                    if (column == startColumn && startColumn > 0 && this.grid != null && this.grid[column-1][r] != null) {
                        // Check what is site to left so we don't make a mess
                        PromotionStep step = promotionMap.get(this.grid[column-1][r]);
                        if (step != null && step.nextStepMap != null && step.nextStepMap.get("yes") == null) {
                            available = false;
                            break;
                        }
                    }
                }
                if (available) {
                    return column;
                }
                column += 1;
            }
        }
        catch (Exception ex) {
            SynoTorLog.error(ex.getMessage());
        }

		return -1;
	}

	/**
	 * Marks the StepElement at point as enabled and dims every other StepElement; a null point
	 * clears both flags everywhere. Returns the flat indices x + y * columns of cells whose flags
	 * changed, so (1,2) with 3 columns gives 7, and a repeated call returns an empty set.
	 */
	public HashSet<Integer> updateSelection(Point point) {
		HashSet<Integer> indices = new HashSet<Integer>();
		for (int x = 0; x < columns; x++) {
			for (int y = 0; y < rows; y++) {
				if (this.cells != null && this.cells[x][y] != null && this.cells[x][y] instanceof StepElement) {
					StepElement element = (StepElement) this.cells[x][y];
					boolean isSelected = point != null && point.x == x && point.y == y;
					boolean isFocused = point != null && (point.x != x || point.y != y);

					if (element.isEnabled != isSelected) {
						element.isEnabled = isSelected;
						indices.add(x + y*columns);
					}
					if (element.isDimmed != isFocused) {
						element.isDimmed = isFocused;
						indices.add(x + y*columns);
					}
				}
			}
		}

		return indices;
	}

	/**
	 * Lists the priority of each StepElement in row-major order, the same order the constructor
	 * used for maxDisplays; the list is empty if cells is null.
	 */
	public List<Integer> getNodeIds() {
		List<Integer> nodeIds = new ArrayList<>();
		for (int y = 0 ; y < this.rows ; y ++) {
			for (int x = 0 ; x < this.columns ; x ++) {
				if (this.cells != null && this.cells[x][y] != null && this.cells[x][y] instanceof StepElement) {
					nodeIds.add(((StepElement)cells[x][y]).priority);
				}
			}
		}

		return nodeIds;
	}

	/**
	 * Counts the steps down the chain from startNode, following nextStepId or else the 'no' child,
	 * stopping before the first step already in positions, and adds depth; 'yes' children are not
	 * followed. A null startNode returns 0, not depth. Example: three unplaced steps below a 'yes'
	 * child from row 2 give 5, the last row that branch uses when placed from row 3.
	 */
	public final int countDepth(HashMap<Integer, PromotionStep> promotionMap, Integer startNode, int depth) {
		if (startNode == null) { return 0; }
		int count = 0;
		try {
			PromotionStep cursor = promotionMap.get(startNode);
			while (cursor != null) {
				count += 1;
				if (this.positions != null && this.positions.containsKey(cursor.stepUuid)) {
					// Already done this one
					count -= 1;
					break;
				}
				if (cursor.nextStepId != null) {
					// Just iterating down the chain
					cursor = promotionMap.get(cursor.nextStepId);
				}
				else if (cursor.nextStepMap != null && cursor.nextStepMap.get("no") != null) {
					// Adding 'no' counts on one level
					cursor = promotionMap.get(cursor.nextStepMap.get("no"));
				}
				else {
					break;
				}
			}
		}
		catch (Exception ex) {
			SynoTorLog.error(ex.getMessage());
		}

		return count + depth;
	}

	// The main recursive function
	public final void connectNode(HashMap<Integer, PromotionStep> promotionMap, Integer startNode) {
        try {
            if (this.positions == null || startNode == null) {
                return;
            }

            PromotionStep step = promotionMap.get(startNode);
            Point stepPos = this.positions.get(startNode);
            if (step != null && stepPos != null) {
                // There can be one option for 'no' (topmost) and one for 'yes' (right hand side)
                HashMap<String, Integer> children = step.nextStepMap;
                Point yesPos = null;

                Integer nextNode = step.nextStepId != null ? step.nextStepId :
                    (children != null && children.get("no") != null ? children.get("no") : null);
                if (nextNode != null) {
                    Point nextPos = this.positions.get(nextNode);
                    if (this.cells != null && nextPos != null) {
                        // Verticals fill the step's own column only when the next step is not to
                        // the right and at least two rows below; a step directly below needs none.
                        if (stepPos.x >= nextPos.x && (nextPos.y - stepPos.y) > 1) {
                            // Draw substantial vertical line
                            for (int y = stepPos.y + 1; y < nextPos.y; y++) {
                                this.cells[stepPos.x][y] = new TextValue("vertical");
                            }
                        }
                    }
                    // Take the next step
                    connectNode(promotionMap, nextNode);

                    // Draw the elbow back to the next step
                    drawElbow(stepPos, nextPos);
                }
                if (children != null) {
                    // 'yes' is on the right side
                    boolean drawnYes = false;
                    if (children.get("yes") != null) {
                        Point yesTarget = this.positions.get(children.get("yes"));

                        // If the 'yes' step is on the right hand side, set the corner with joining horizontals
                        if (yesTarget != null && yesTarget.x > stepPos.x) {
                            if (this.cells != null) {
                                // The corner goes in the row above the 'yes' step, in its column,
                                // and horizontals fill the step's row between the two columns.
                                // Example: step at (0,1), 'yes' at (2,2) gives the corner at (2,1)
                                // and a horizontal at (1,1).
                                this.cells[yesTarget.x][yesTarget.y - 1] = new TextValue("horizontal_vertical");
                                yesPos = new Point(yesTarget.x, yesTarget.y - 1);
                                for (int x = stepPos.x + 1; x < yesTarget.x; x++) {
                                    this.cells[x][stepPos.y] = new TextValue("horizontal");
                                }
                            }
                            drawnYes = true;
                        }

                        // Step into the 'yes' branch
                        connectNode(promotionMap, children.get("yes"));
                    }
                    // When no 'yes' step lies to the right (none, unplaced, or in the same or a
                    // left column), the corner goes immediately right of the step instead.
                    if (!drawnYes) {
                        if (this.cells != null) {
                            this.cells[stepPos.x + 1][stepPos.y] = new TextValue("horizontal_vertical");
                            yesPos = new Point(stepPos.x + 1, stepPos.y);
                        }
                    }

                    // Draw the join to the next element
                    if (this.cells != null && yesPos != null && this.positions.get(children.get("yes")) != null) {
                        for (int y = yesPos.y + 1; y < this.positions.get(children.get("yes")).y; y++) {
                            this.cells[yesPos.x][y] = new TextValue("vertical");
                        }
                        drawElbow(yesPos, this.positions.get(children.get("yes")));
                    }
                }
            }
        }
        catch (Exception ex) {
            SynoTorLog.error(ex.getMessage());
        }
	}

	/**
	 * Sets isVisible only on StepElements whose priority equals selectedId and clears it on the
	 * rest; a null selectedId clears it everywhere. A null priority throws, which is caught,
	 * leaving later cells unchanged.
	 */
	public void setSelectedId(Integer selectedId) {
        try {
            for (int x = 0; x < this.columns; x++) {
                for (int y = 0; y < this.rows; y++) {
                    if (this.cells != null && this.cells[x][y] != null && this.cells[x][y] instanceof StepElement) {
                        ((StepElement) this.cells[x][y]).isVisible = ((StepElement) this.cells[x][y]).priority.equals(selectedId);
                    }
                }
            }
        }
        catch (Exception ex) {
            SynoTorLog.error(ex.getMessage());
        }
	}

	/**
	 * Assigns a column and row to startNode and, recursively, to everything reachable from it,
	 * recording each in both grid and positions. A step met a second time is not placed again; it
	 * and its descendants are pushed down to at least this row instead. The 'no' subtree is placed
	 * before the 'yes' column is chosen, so findFreeRow sees its cells.
	 */
	public final void placeNode(HashMap<Integer, PromotionStep> promotionMap, Integer startNode, int column, int row) {
		if (startNode == null) {
			return;
		}
        try {
            PromotionStep step = promotionMap.get(startNode);
            if (step == null) {
                // This shouldn't happen!
                return;
            }
            if (this.positions != null && this.positions.get(step.stepUuid) != null) {
                // This node is already in play, so move it down, along with any children
                shiftNodeDown(promotionMap, startNode, row);
                return;
            }
            if (this.grid != null) {
                // Keep a grid of where things are placed
                this.grid[column][row] = step.stepUuid;
            }
            if (this.positions != null) {
                this.positions.put(step.stepUuid, new Point(column, row));
            }

            if (step.nextStepId != null) {
                // Just iterating down the chain
                placeNode(promotionMap, step.nextStepId, column, row + 1);
            } else {
                HashMap<String, Integer> children = step.nextStepMap;
                if (children == null) {
                    // There are no children - get out!
                    return;
                }
                // Add the 'no' value immediately below
                if (children.get("no") != null) {
                    placeNode(promotionMap, children.get("no"), column, row + 1);
                }
                // The 'yes'
                if (children.get("yes") == null) {
                    return;
                }

                // Place the 'yes' branch in the next free column
                int nextColumn = column + 1;
                // maxRow is the last row the 'yes' chain would occupy starting at row + 1, so the
                // column search covers exactly those rows.
                int maxRow = countDepth(promotionMap, children.get("yes"), row);
                nextColumn = findFreeRow(nextColumn, row + 1, maxRow, promotionMap);
                placeNode(promotionMap, children.get("yes"), nextColumn, row + 1);
            }
        }
        catch (Exception ex) {
            SynoTorLog.error(ex.getMessage());
        }
	}

	// This is used when a node that is already linked in is added further down the chain
	public final void shiftNodeDown(HashMap<Integer, PromotionStep> promotionMap, Integer startNode, int row) {
		if (startNode == null) {
			return;
		}
        try {
            PromotionStep step = promotionMap.get(startNode);
            if (step == null || this.positions == null || this.positions.get(step.stepUuid) == null) {
                return;
            }
            HashMap<String, Integer> children = step.nextStepMap;
            int childRow = row + 1;

            // Just shift this node now
            Point existingPos = this.positions.get(step.stepUuid);
            if (this.grid != null && row > existingPos.y) {
                this.grid[existingPos.x][existingPos.y] = null;
                existingPos.y = row;
                this.grid[existingPos.x][existingPos.y] = step.stepUuid;
            }

            if (step.nextStepId != null) {
                // Continue down pipeline
                shiftNodeDown(promotionMap, step.nextStepId, childRow);
            } else {
                if (children == null) {
                    // There are no children - get out!
                    return;
                }
                // Repeat process lower down
                if (children.get("no") != null) {
                    shiftNodeDown(promotionMap, step.nextStepMap.get("no"), childRow);
                }
                // The 'yes' - no need to place it
                if (children != null && children.get("yes") == null) {
                    return;
                }
                shiftNodeDown(promotionMap, step.nextStepMap.get("yes"), childRow);
            }
        }
        catch (Exception ex) {
            SynoTorLog.error(ex.getMessage());
        }
	}

	/**
	 * True when nextNode is the step's next step or its 'no' child, the two links that keep steps
	 * in one column; a 'yes' link does not count.
	 */
	public final boolean isLinkedTo(Integer nextNode, PromotionStep step) {
		if (step == null) {
			return false;
		}
		if (step.nextStepId != null && step.nextStepId.equals(nextNode)) {
			return true;
		}
		Map<String, Integer> children = step.nextStepMap;
		if (children != null) {
			Integer childNode = children.get("no");
			if (childNode != null && childNode.equals(nextNode)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Adds lines along the row above to, and only when to lies left of from: 'left' at to's
	 * column, 'horizontal' in between and 'right' at from's column. Example: from (3,2) to (1,5)
	 * marks row 4 at columns 1, 2 and 3.
	 */
	public final void drawElbow(Point from, Point to) {
        try {
            if (this.cells == null || to == null) {
                return;
            }
            if (to.x < from.x) {
                this.cells[to.x][to.y - 1].addLine("left");
                for (int x = to.x + 1; x < from.x; x++) {
                    this.cells[x][to.y - 1].addLine("horizontal");
                }
                this.cells[from.x][to.y - 1].addLine("right");
            }
        }
        catch (Exception ex) {
            SynoTorLog.error(ex.getMessage());
        }
	}

	/**
	 * Stores a copy of newPoint in positions, so the Point the caller passed as oldPoint keeps its
	 * old coordinates.
	 */
	public final void moveNode(Point oldPoint, Point newPoint, Integer startNode) {
		if (this.grid != null && this.positions != null) {
			this.grid[oldPoint.x][oldPoint.y] = null;
			this.grid[newPoint.x][newPoint.y] = startNode;
			this.positions.put(startNode, new Point(newPoint));
		}
	}

	/**
	 * Sorts a snapshot of the position Points with PointYXComparator and runs shiftRightIfBlocked
	 * on each one outside column 0 and rows 0 and 1. The order is fixed up front; Points that
	 * moveNode replaces during the loop are still visited at their old coordinates.
	 */
	public final void compactLayout(HashMap<Integer, PromotionStep> promotionMap) {
        try {
            if (this.positions != null) {
                // Walk the placed steps top to bottom, left to right
                ArrayList<Point> orderedSteps = new ArrayList<>(positions.values());
                Collections.sort(orderedSteps, new PointYXComparator());
                for (Point stepPoint : orderedSteps) {
                    if (stepPoint.x > 0 && stepPoint.y > 1) {
                        shiftRightIfBlocked(promotionMap, stepPoint);
                    }
                }
            }
        }
        catch (Exception ex) {
            SynoTorLog.error(ex.getMessage());
        }
	}

	/**
	 * For an occupied cell, looks at the step directly above; if that step is not linked down to
	 * this one, it moves one column right. Before the move the same check runs with the target
	 * cell as the lower cell, and afterwards adjustToParent pulls right the chain above the
	 * neighbour's old cell. Example: a step at (1,3) with unlinked A at (1,2) sends A to (2,2).
	 */
	public final void shiftRightIfBlocked(HashMap<Integer, PromotionStep> promotionMap, Point stepPoint) {
		if (this.grid != null && this.positions != null && this.grid[stepPoint.x][stepPoint.y] != null) {
			Integer neighbourNode = this.grid[stepPoint.x][stepPoint.y - 1];
			if (neighbourNode != null) {
				Point neighbourPoint = this.positions.get(neighbourNode);
				if (neighbourPoint != null) {
					PromotionStep neighbourStep = promotionMap.get(neighbourNode);
					if (isLinkedTo(this.grid[stepPoint.x][stepPoint.y], neighbourStep)) {
						// Linear - no need to adjust
					}
					else {
						// Now reposition the neighbour
						Point newPoint = new Point(neighbourPoint.x + 1, neighbourPoint.y);

						// Check the new position is clear: if not adjust
						shiftRightIfBlocked(promotionMap, newPoint);

						// Move and recurse
						moveNode(neighbourPoint, newPoint, neighbourNode);
						// neighbourPoint still holds the old cell, since moveNode stored a copy,
						// so the parent is looked for above where the neighbour used to be.
						adjustToParent(promotionMap, neighbourPoint, neighbourNode);
					}
				}
			}
		}
	}

	/**
	 * Walks upward from stepPoint: while the step directly above links down to node through next
	 * or 'no', it moves one column right and the walk continues from its old cell, keeping a
	 * vertical chain in one column. Example: A moved from (1,2) and its parent P at (1,1) links to
	 * A, so P moves to (2,1).
	 */
	public final void adjustToParent(HashMap<Integer, PromotionStep> promotionMap, Point stepPoint, Integer node) {
		if (this.grid != null && this.positions != null && stepPoint.y > 0) {
			Integer neighbourNode = this.grid[stepPoint.x][stepPoint.y - 1];
			if (neighbourNode != null) {
				PromotionStep neighbourStep = promotionMap.get(neighbourNode);
				if (neighbourStep == null) {
					// This shouldn't happen
					return;
				}
				if (isLinkedTo(node, neighbourStep)) {
					// Shift this up too
					// Now reposition the neighbour
					Point neighbourPoint = this.positions.get(neighbourNode);
					if (neighbourPoint != null) {
						Point newPoint = new Point(neighbourPoint.x + 1, neighbourPoint.y);

						// Move and recurse
						moveNode(neighbourPoint, newPoint, neighbourNode);
						adjustToParent(promotionMap, neighbourPoint, neighbourNode);
					}
				}
			}
		}
	}
}
