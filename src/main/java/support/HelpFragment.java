package support;

import androidx.fragment.app.Fragment;

import com.prirario.R;

/**
 * Help page of the corporate screens (their help menu item): what a company code is and how to
 * join a company's challenge with it.
 */
public class HelpFragment extends Fragment {

    public HelpFragment() {
        super(R.layout.fragment_help);
    }
}
