/*
 * Shows a DecisionTreeLayout grid in a RecyclerView by mapping each flat adapter position to one
 * cell of cells[column][row]. getItemCount sizes the list as columns times rows. getItemViewType
 * picks type 1 for TextValue cells and type 0 for everything else. onCreateViewHolder builds a
 * CurrentObjectView or StepBadgeView holder for that type, and onBindViewHolder hands the cell to
 * the holder's view. Null cells and cells of other classes get type 0 and are never bound.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class ElementGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    public DecisionTreeLayout grid;
    public StepBadgeView.OnPointClickListener listener;
    /**
     * Passed to every StepBadgeView this adapter creates. CurrentObjectView does not receive it.
     */
    public boolean interactive;

    public ElementGridAdapter(Context context, DecisionTreeLayout grid, StepBadgeView.OnPointClickListener listener, boolean interactive) {
        this.context = context;
        this.grid = grid;
        this.listener = listener;
        this.interactive = interactive;
    }

    @Override
    public int getItemCount() {
        DecisionTreeLayout decisionTreeLayout = this.grid;
        // A null grid yields an empty list. For example, 3 columns and 4 rows give 12 positions.
        return decisionTreeLayout != null ? decisionTreeLayout.columns * decisionTreeLayout.rows : 0;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        DecisionTreeLayout decisionTreeLayout = this.grid;
        int columns = decisionTreeLayout.columns;
        BaseModel[][] cells = decisionTreeLayout.cells;
        BaseModel cell = null;
        if (cells != null) {
            // The array is indexed by column first. With 3 columns, position 7 gives column 7 % 3
            // = 1 and row (7 - 1) / 3 = 2, so it reads cells[1][2].
            cell = cells[position % columns][(position - (position % columns)) / columns];
        }
        if (cell == null) {
            return 0;
        }
        // Null cells, StepElement and any other class all return 0. Only a TextValue cell gets
        // type 1.
        if (cell instanceof StepElement) {
            viewType = 0;
        } else if (!(cell instanceof TextValue)) {
            return 0;
        } else {
            viewType = 1;
        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        StepBadgeView objectView;
        // Any type other than 1 builds a StepBadgeView in an ObjectViewHolder, matching the
        // fallback to 0 in getItemViewType.
        if (viewType == 0) {
            objectView = new StepBadgeView(this.context, this.listener, this.interactive);
        } else if (viewType != 1) {
            objectView = new StepBadgeView(this.context, this.listener, this.interactive);
        } else {
            return new CurrentObjectViewHolder(new CurrentObjectView(this.context, this.listener));
        }
        return new ObjectViewHolder(objectView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        DecisionTreeLayout decisionTreeLayout = this.grid;
        BaseModel[][] cells;
        if (decisionTreeLayout != null) {
            int columns = decisionTreeLayout.columns;
            cells = decisionTreeLayout.cells;
            BaseModel cell = null;
            if (cells != null) {
                // Uses the same column-first index as getItemViewType, so the bound cell is the
                // one whose class chose this holder's type.
                cell = cells[position % columns][(position - (position % columns)) / columns];
            }
            if (cell == null) {
                return;
            }
            // Each branch checks the holder's class before casting, so a mismatched holder is
            // skipped. A null cell returns early and leaves whatever the recycled holder showed
            // before.
            if (cell instanceof StepElement) {
                if (viewHolder instanceof ObjectViewHolder) {
                    ((ObjectViewHolder) viewHolder).objectView.setObject((StepElement) cell);
                }
            } else if (cell instanceof TextValue) {
                if (viewHolder instanceof CurrentObjectViewHolder) {
                    ((CurrentObjectViewHolder) viewHolder).view.setCurrentObject((TextValue) cell);
                }
            }
        }
    }

    public static class CurrentObjectViewHolder extends RecyclerView.ViewHolder {
        public CurrentObjectView view;

        public CurrentObjectViewHolder(CurrentObjectView currentObjectView) {
            super(currentObjectView);
            this.view = currentObjectView;
        }
    }

    public static class ObjectViewHolder extends RecyclerView.ViewHolder {
        public StepBadgeView objectView;

        public ObjectViewHolder(StepBadgeView objectItemView) {
            super(objectItemView);
            this.objectView = objectItemView;
        }
    }
}
