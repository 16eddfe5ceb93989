package animation;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * The usage list's item animator: RecyclerView's default fades and moves.
 */
public class RecyclerItemAnimator extends DefaultItemAnimator {
}
