package com.lordetor.rmcontrol.fragment;

// The same dialog base as BaseDialogFrag, under the name MeshDialogFragment uses.
public abstract class BaseDialogFragment extends BaseDialogFrag {
}
