/*
 * Pager adapter that shows a fixed list of views built elsewhere and added with addPage, one per
 * page in the order added. The pager gets each view itself as the page key, so isViewFromObject is
 * a plain identity check. currentPage records the page that WizardNextClickListener moves to and
 * that WizardPageListener resets on every selection.
 */
package unnamed;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.ralnenor.models.BluetoothReader;

import java.util.ArrayList;

public class WizardPagerAdapter extends PagerAdapter {
    final BluetoothReader reader;
    /**
     * Views in page order; a position is an index into this list.
     */
    private ArrayList pages = new ArrayList();

    // Keep track of current page -- transition to this page when we next.
    public int currentPage = 0;

    public WizardPagerAdapter(BluetoothReader reader) {
        super();
        this.reader = reader;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view is attached to the container and returned as its own key, which
        // isViewFromObject relies on.
        View view = (View) this.pages.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // Removes the same view that instantiateItem added for this position.
        collection.removeView((View) this.pages.get(position));
    }

    @Override
    public int getCount() {
        return this.pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public int addPage(View v) {
        this.pages.add(v);
        // Returns the new page count, that is the new page's index plus one; the first page added
        // returns 1.
        return this.pages.size();
    }

    //  Advance to the next page; returns whether there is one.
    public boolean nextPage() {
        this.currentPage++;
        // For example, with two pages and currentPage 0 the call moves to 1 and returns true; from
        // 1 it moves to 2 and returns false.
        return (this.currentPage < this.getCount() && this.currentPage < this.getCount());
    }

}
