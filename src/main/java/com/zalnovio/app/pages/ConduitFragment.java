package com.zalnovio.app.pages;

import android.app.Fragment;

/**
 * The base of the app's pages.
 */
public class ConduitFragment extends Fragment
{
}
