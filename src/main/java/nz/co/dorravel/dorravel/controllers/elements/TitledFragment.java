package nz.co.dorravel.dorravel.controllers.elements;

import androidx.fragment.app.Fragment;

/**
 * A page that names itself, for the screen title of the activity that shows it.
 */
public abstract class TitledFragment extends Fragment {

    public abstract String getTitle();
}
