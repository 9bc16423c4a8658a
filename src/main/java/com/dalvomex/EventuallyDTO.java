/*
 * Base for objects that serialize themselves to JSON, with helpers that turn millisecond times
 * into whole seconds.
 */
package com.dalvomex;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONObject;

abstract class EventuallyDTO {

    abstract JSONObject toJSON();

    protected long getTime(long timeLong) {
        BigDecimal big1000 = new BigDecimal(1000.0);
        BigDecimal bigTimeLong = new BigDecimal(timeLong);

        // Rounds up: 1500 ms gives 2, 2000 ms gives 2 and 1 ms gives 1.
        return bigTimeLong.divide(big1000, RoundingMode.CEILING).longValue();
    }

    protected long getCurrentTimestamp() {
        return getTime(System.currentTimeMillis());
    }
}
