package com.dalvomex.internal.marketing;

import androidx.fragment.app.e_2;

/**
 * Activity host for marketing content; it adds nothing to its base class.
 */
public class MarketingActivity extends e_2 {
}
