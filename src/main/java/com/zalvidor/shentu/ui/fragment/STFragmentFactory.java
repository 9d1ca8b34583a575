/*
 * Hands out one shared factory, created on first use, that turns a layout type into a new fragment
 * for that layout. Each call to create returns a fresh instance, and any type without its own
 * case, such as NO, gets the style 1 server list.
 */
package com.zalvidor.shentu.ui.fragment;

import com.zalvidor.shentu.constants.Constants;

public class STFragmentFactory {
    private static STFragmentFactory instance = null;

    public static STFragmentFactory getInstance() {
        if(instance == null) {
            instance = new STFragmentFactory();
        }

        return instance;
    }

    private STFragmentFactory() {
    }

    public STBaseFragment create(Constants.LayoutType layoutType) {
        STBaseFragment fragment;
        // Switching on an enum needs a non-null layoutType; a null one throws
        // NullPointerException.
        switch (layoutType) {
            case SINGLE_SELECT_SERVER:
                fragment = new STServerListStyle1Fragment();
                break;
            case AGNET_LIST:
                fragment = new STAgentListStyleFragment();
                break;
            case MULTI_SERVER_LIST:
                fragment = new STServerListMultiFragment();
                break;
            case SINGLE_SELECT_SERVER2:
                fragment = new STServerListStyle2Fragment();
                break;
            case SINGLE_SELECT_SERVER3:
                fragment = new STServerListStyle3Fragment();
                break;
            case SINGLE_SELECT_SERVER5:
                fragment = new STServerListStyle5Fragment();
                break;
            case SINGLE_SELECT_SERVER6:
                fragment = new STServerListStyle6Fragment();
                break;
            default:
                fragment = new STServerListStyle1Fragment();
                break;
        }

        return fragment;
    }
}
