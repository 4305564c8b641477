/*
 * Empty framework Fragment subclass with no views, state or behavior of its own.
 */
package cn.fentelin.ufile.fragment;

import android.app.Fragment;

public class FragmentAbout extends Fragment {
}
