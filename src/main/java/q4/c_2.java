package q4;

import im.crisp.client.R;

/**
 * Theme attributes read by the content screen.
 */
public final class c_2 {

    public static final int M = R.attr.crisp_attr_m, N = R.attr.crisp_attr_n;
}
