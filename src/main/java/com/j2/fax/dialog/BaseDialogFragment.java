package com.j2.fax.dialog;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's own androidx dialog fragments (such as EmailUsDialogFragment), which are
 * shown through a FragmentTransaction by the screen that opens them.
 */
public class BaseDialogFragment extends DialogFragment {
}
