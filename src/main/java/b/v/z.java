package b.v;

import android.view.View;

public final class z {

    /**
     * The view with this id inside the given view, typed as the caller needs.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T a(View view, int id) {
        return (T) view.findViewById(id);
    }
}
