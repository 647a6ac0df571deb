package nz.co.dorravel.dorravel.controllers.elements;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list adapter built from sections of rows. Positions run through the sections in order, so
 * section 1 row 0 comes straight after the last row of section 0.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {

    protected abstract int numberOfSections();

    protected abstract int numberOfRowsInSection(int section);

    protected abstract View getView(int section, int row, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        int count = 0;
        for (int section = 0; section < numberOfSections(); section++) {
            count += numberOfRowsInSection(section);
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Rows are identified by section and row, see getSectionAndRow.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Pair<Integer, Integer> sectionAndRow = getSectionAndRow(position);
        return getView(sectionAndRow.first, sectionAndRow.second, convertView, parent);
    }

    /**
     * A position past the last row gives (-1, -1).
     */
    public Pair<Integer, Integer> getSectionAndRow(int position) {
        for (int section = 0; section < numberOfSections(); section++) {
            int rows = numberOfRowsInSection(section);
            if (position < rows) {
                return new Pair<>(section, position);
            }
            position -= rows;
        }
        return new Pair<>(-1, -1);
    }
}
