// Stand-in for the embedding's view filter.
package plugin;

import android.view.View;

public interface ViewFilter {
    boolean matchesAnyClass(View view);
}
