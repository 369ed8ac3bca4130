package com.brasalia.meiboyi.fragment;

import com.brasalia.meiboyi.fragment.base.BaseFragment;

// SKELETON (issue 9 fills it)
public class PhotoFragment extends BaseFragment {
}
