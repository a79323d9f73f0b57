/*
 * Locates the live View that an ElementInfo's CaptureTask describes, running the search once in
 * the constructor and keeping the result in view. findView first matches an optional fragment by
 * class name and checks the screen, then takes one of two routes: for a target inside a list it
 * finds the list with findViewOfList, the item with findViewOfItem and then descends into the
 * item; otherwise it resolves the outermost node from the activity and walks down by child
 * indexes. A text regex from the ignore rules can still reject the result.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Pattern;

public class ViewFinder {

	/**
	 * Held weakly so the finder does not keep the activity alive; findView returns null once it
	 * has been cleared.
	 */
	public WeakReference<Activity> activityRef;
	public Fragment fragment;
	public ElementInfo request;
	/**
	 * Result of the constructor's search, or null when nothing matched or the search threw.
	 */
	public View view;
	/**
	 * Set once a scroll to the item has been posted to the UI thread, so later lookups by this
	 * finder do not post another.
	 */
	public boolean scrollPending;
	public boolean smoothScroll;

	public ViewFinder(final Activity activity, final ElementInfo request, boolean smoothScroll) {
		this.activityRef = new WeakReference<>(activity);
		this.scrollPending = false;
		this.request = request;
		this.smoothScroll = smoothScroll;
		SynoTorLog.verbose("JsonToView() starting search for: %s", request.captureTask != null ? request.captureTask.toString() : "");
		try {
			this.view = findView();
		} catch (final Exception e) {
			SynoTorLog.error("JsonToView() error: %s", e.getMessage());
		}
	}

	public final View findView() {
		Activity act = activityRef.get();
		if (act == null) {
			SynoTorLog.debug("calcFindView() stopped. activity reference returned null. data: %s", this.request.captureTask != null ? this.request.captureTask.toString() : "");
			return null;
		}
		CaptureTask myWrapper = this.request.captureTask;
		if (myWrapper == null || myWrapper.nodes == null || myWrapper.nodes.isEmpty()) {
			SynoTorLog.debug("calcFindView() stopped. wrapper is empty or null. data: %s", this.request.captureTask != null ? this.request.captureTask.toString() : "");
			return null;
		}
		boolean fragmentOrActivityAttached = false;
		Fragment fragmentInstance = null;
		// The fragment is the first attached one that is an instance of the named class,
		// subclasses included; a class that cannot be loaded is only logged and leaves the
		// fragment null.
		if (this.request.captureTask != null && this.request.captureTask.fragmentClassName != null && !this.request.captureTask.fragmentClassName.isEmpty() && activityRef.get() instanceof FragmentActivity) {
			try {
				Class fragmentClass = Class.forName(this.request.captureTask.fragmentClassName);
				List<Fragment> fragments = ((FragmentActivity) activityRef.get()).getSupportFragmentManager().getFragments();
				if (fragments != null && !fragments.isEmpty()) {
					for (Fragment f : fragments) {
						if (fragmentClass.isInstance(f)) {
							fragmentInstance = f;
							break;
						}
					}
				}
			} catch (ClassNotFoundException e) {
				SynoTorLog.error("calcFindView() failed to find fragment named %s. error: %s", this.request.captureTask.fragmentClassName, e.getMessage());
			}
		}
		this.fragment = fragmentInstance;

		// With no fragment found, the activity's canonical name must equal the recorded
		// activityName unless ignoreScreen is set; a matched fragment skips this check.
		if (this.fragment == null) {
			if (this.request.ignoreRules != null && this.request.ignoreRules.ignoreScreen) {
				fragmentOrActivityAttached = true;
			} else if (activityRef.get().getClass().getCanonicalName().equals(myWrapper.activityName)) {
				fragmentOrActivityAttached = true;
			}
			if (!fragmentOrActivityAttached) {
				SynoTorLog.warn("calcFindView() View had no fragment/activity. data: %s", myWrapper.toString());
				return null;
			}
		}

		int listIndex;

		View root;
		// A listIndex of -1 marks a target outside any list.
		if (this.request.captureTask != null && (listIndex = this.request.captureTask.listIndex) != -1) {
			root = findViewOfList(this.request.captureTask);
			if (root != null) {
				root = findViewOfItem(root, listIndex, this.smoothScroll);
				/*
				 Check if the described view has sons, if so we need to dive in
				*/
				if (root != null) {
					if (this.request.captureTask != null && this.request.captureTask.nodes != null) {
						// the item itself is the described view
						if (root.getId() == this.request.captureTask.nodes.get(0).viewId) {
							SynoTorLog.debug("Item has no sons.");
						} else {
							MappedView lastSon = this.request.captureTask.nodes.get(0);
							// When node 0 has an id it is searched for inside the item; otherwise
							// the walk steps by child index through nodes listIndex-1 down to 1.
							if (lastSon.isIdFound()) {
								root = lastSon.findMappedView(root);
							} else {
								for (int i = this.request.captureTask.listIndex - 1; i > 0; i--) {
									MappedView son = this.request.captureTask.nodes.get(i);
									root = ((ViewGroup) root).getChildAt(son.indexOfChild);
								}
							}
						}
					} else {
						root = null;
					}
				}
			}
		} else if (activityRef.get() != null && this.request.captureTask != null && this.request.captureTask.nodes != null) {
			int size = this.request.captureTask.nodes.size();
			MappedView node = this.request.captureTask.nodes.get(size - 1);
			node.fromCurrentView = this.request.captureTask.fromCurrentView;
			// Example with three nodes: the view for node 2 is found from the activity, then the
			// walk takes the child at node 2's indexOfChild and then the child at node 1's
			// indexOfChild, stopping early at any view that is not a ViewGroup.
			root = node.findViewFromActivity(activityRef.get(), this.fragment);
			if (size != 0) {
				int index = size - 1;
				while (index > 0) {
					if (root instanceof ViewGroup) {
						node = this.request.captureTask.nodes.get(index);
						root = ((ViewGroup) root).getChildAt(node.indexOfChild);
					} else {
						break;
					}
					index--;
				}
			}
		} else {
			root = null;
		}
		boolean weakRefCheck = false;
		if (root != null) {
			weakRefCheck = true;
			// The regex must match the whole recursive text, not just part of it: "Pay.*" accepts
			// "Pay now" but rejects "Please Pay".
			if (this.request.ignoreRules != null && this.request.ignoreRules.nativeRules != null && !TextUtils.isEmpty(this.request.ignoreRules.nativeRules.getTextMatchRegex())) {
				ScreenIgnoreRules.NativeIgnoreRules nativeRules = this.request.ignoreRules.nativeRules;
				String textString = WindowViewUtils.getTextRecursive(new WeakReference<>(root));
				weakRefCheck = Pattern.compile(nativeRules.getTextMatchRegex()).matcher(textString).matches();
			}
		}

		return weakRefCheck ? root : null;
	}

	/**
	 * Tries three ways in turn to find the list container for nodes[listIndex]: by id from the
	 * activity, the dropdown handling when the list node's class name ends in DropDownListView,
	 * and a walk down from the outer nodes; null is returned when all fail.
	 */
	private View findViewOfList(CaptureTask descriptor) {
		if (descriptor == null || descriptor.nodes == null) {
			SynoTorLog.debug("findViewOfList() couldn't find list instance. data: %s", this.request.captureTask != null ? this.request.captureTask.toString() : "");
			return null;
		}

		View view;
		ViewGroup result = null;
		ViewGroup tarsier;
		boolean maskIndicatedViewFound = false;
		final MappedView mappedView = descriptor.nodes.get(descriptor.listIndex);
		if (mappedView.isIdFound()) {
			mappedView.fromCurrentView = descriptor.fromCurrentView;
			view = mappedView.findViewFromActivity(activityRef.get(), fragment);
			if (view instanceof ViewGroup) {
				maskIndicatedViewFound = true;
				result = (ViewGroup) view;
			}
		}


//		Dropdown list special handling
//		maskIndicatedViewFound is used to save a few cycles.
		if (!maskIndicatedViewFound && mappedView.viewClassName.endsWith("DropDownListView")) {
			try {
				// Setting fromCurrentView on the shared node stays in effect for later searches
				// that use this node.
				mappedView.fromCurrentView = true;
				view = activityRef.get() != null ? mappedView.findViewFromActivity(activityRef.get(), fragment) : null;
				if (view != null) {
					result = (ViewGroup) view;
				} else {
					if (WindowViewUtils.isPopupShowing()) {
						ViewGroup popUpRoot = (ViewGroup) WindowViewUtils.getTopPopupRoot();
						if (popUpRoot != null) {
//							the traversal starts at the popup root's first child
							tarsier = (ViewGroup) popUpRoot.getChildAt(0);
							if (tarsier != null) {
								final int listSize = descriptor.nodes.size();
								int indexToTraverse = 0;

								if (descriptor.listIndex != listSize - 1) {
									indexToTraverse = descriptor.nodes.get(descriptor.listIndex + 1).indexOfChild;
								}
								// The walk takes one child step for each node from the last down
								// to listIndex; the first step uses the indexOfChild of the node
								// after the list node, or 0 when the list node is last, and each
								// later step uses the index of the node handled in the step
								// before.
								for (int i = listSize - 1; i >= descriptor.listIndex; i--) {
									tarsier = (ViewGroup) tarsier.getChildAt(indexToTraverse);
									indexToTraverse = descriptor.nodes.get(i).indexOfChild;
								}


								// getClass().toString() yields "class " plus the name, so endsWith
								// still checks the end of the class name; any other class leaves
								// result null.
								if (tarsier != null && tarsier.getClass().toString().endsWith("DropDownListView")) {
									result = tarsier;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				SynoTorLog.error(e.getMessage());
			}
		}

		if (result == null) {
			View group = null;
			MappedView node = null;

			// Visits nodes from the last down to listIndex+1; a node with an id restarts from a
			// search under the decor root, and a node without one steps from the current group to
			// its child at indexOfChild.
			for (int i = descriptor.nodes.size() - 1; i > descriptor.listIndex; i--) {
				node = descriptor.nodes.get(i);
//			a node with a resolvable id is searched from the decor root
				if (node.isIdFound()) {
					node.fromCurrentView = descriptor.fromCurrentView;
					if (activityRef.get() != null) {
						final View decorRootView = WindowViewUtils.getDecorRootView(activityRef.get());
						if (decorRootView != null) {
							group = node.findMappedView(decorRootView);
						} else {
							group = null;
						}
					}
				} else {
					if (group != null) {
						group = ((ViewGroup) group).getChildAt(node.indexOfChild);
					}
				}
			}

//			the list is a child of the view found for the last visited node
			if (node != null && group != null) {
				tarsier = (ViewGroup) ((ViewGroup) group).getChildAt(node.indexOfChild);
				result = tarsier;
			}
		}
		if (result == null) {
			SynoTorLog.debug("findViewOfList() couldn't find list instance. data: %s", this.request.captureTask != null ? this.request.captureTask.toString() : "");
			return null;
		} else {
			SynoTorLog.debug("findViewOfList() found list. diving in.");
		}
		return result;
	}

	/**
	 * Returns the item view at captureTask.itemPosition inside list, chosen by the list node's
	 * listType: 10 for an AdapterView, 20 for a RecyclerView reached by reflection; any other type
	 * is logged and yields null, and every null result is logged with the position.
	 */
	protected View findViewOfItem(View list, int listIndex, boolean smoothScroll) {
		View retVal = null;
		if (this.request.captureTask != null && this.request.captureTask.nodes != null) {
			int listType = this.request.captureTask.nodes.get(this.request.captureTask.listIndex).listType;
			final int pos = this.request.captureTask.itemPosition;
			switch (listType) {
				// AdapterView based list
				case 10:
					retVal = WindowViewUtils.getAdapterChildAt(pos, (android.widget.AdapterView) list);
					// Unless the ignore rules say to ignore text, an item that lacks the captured
					// text is replaced by a child of the list found by that text, if one exists.
					if (this.request.ignoreRules == null || this.request.ignoreRules.nativeRules == null || !this.request.ignoreRules
							.nativeRules.isIgnoreText()) {
						if (this.request.captureTask != null && !TextUtils.isEmpty(this.request.captureTask.text)) {
							if (!WindowViewUtils.containsText(retVal, this.request.captureTask.text)) {
								View child = WindowViewUtils.findChildByText(this.request.captureTask.text, (android.widget.AdapterView)
										list);
								if (child != null) {
									retVal = child;
								}
							}
						}
					}
					// When no item was found, the selected view is used if it sits at the wanted
					// position; otherwise at most one scroll is posted and this call still returns
					// null.
					if (retVal == null) {
						if (((android.widget.AdapterView) list).getSelectedItemPosition() == pos) {
							retVal = ((android.widget.AdapterView) list).getSelectedView();
						} else {
							if (!this.scrollPending && smoothScroll && activityRef.get() != null) {
								this.scrollPending = true;
								activityRef.get().runOnUiThread(new ScrollToPositionTask(this, (AdapterView) list, pos));
							}
						}
					}
					break;
				// RecyclerView, reached through reflection
				case 20:
					try {
						final Class<?> recyclerViewClass = list.getClass();
						Method myMethod = recyclerViewClass.getMethod("findViewHolderForAdapterPosition", int.class);
						myMethod.setAccessible(true);

						// findViewHolderForAdapterPosition returns a holder only for an item that
						// is currently laid out; when it is null, retVal stays null and the smooth
						// scroll below may start.
						Object instance = myMethod.invoke(list, pos);
						if (instance != null) {
							Field itemView = instance.getClass().getField("itemView");
							if (itemView != null) {
								retVal = (View) itemView.get(instance);
							}
						}

						if (this.request.ignoreRules == null || this.request.ignoreRules.nativeRules == null || !this.request.ignoreRules
								.nativeRules.isIgnoreText()) {
							if (this.request.captureTask != null && !TextUtils.isEmpty(this.request.captureTask.text)) {
								if (!WindowViewUtils.containsText(retVal, this.request.captureTask.text)) {
									View child = WindowViewUtils.findChildByText(this.request.captureTask.text, (ViewGroup)
											list);
									if (child != null) {
										retVal = child;
									}
								}
							}
						}

						if (retVal == null) {
							// Starting the scroll does not change the result: this call still
							// returns null.
							if (smoothScroll) {
								Method myMethod2 = recyclerViewClass.getMethod("smoothScrollToPosition", int.class);
								myMethod2.setAccessible(true);

								myMethod2.invoke(list, pos);
							}
						}

					} catch (Exception e) {
						// Any reflection failure, such as a missing method or field, is logged and
						// yields null.
						SynoTorLog.error("Error while trying to access RecyclerView via Reflection. error: %s", e.getMessage());
						retVal = null;
					}
					break;
				default:
					SynoTorLog.error(ViewFinder$$ExternalSyntheticOutline0.concat("getItemAtPosition: not handled listType received: ", listType));
					break;
			}
		}
		if (retVal == null) {
			if (this.request.captureTask != null) {
				SynoTorLog.warn("Couldn't find item at position %s inside of list. data: %s", this.request.captureTask.itemPosition, this.request.captureTask.toString());
			} else {
				SynoTorLog.warn("Couldn't find item at position inside of list. elementDescription is null");
			}
		}
		return retVal;
	}

}
