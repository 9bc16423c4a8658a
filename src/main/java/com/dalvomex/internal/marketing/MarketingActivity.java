/*
 * An empty FragmentActivity subclass; it adds no behavior of its own.
 */
package com.dalvomex.internal.marketing;

import androidx.fragment.app.FragmentActivity;

public class MarketingActivity extends FragmentActivity {
}
