/*
 * Stand-in for the payment SDK's client, which is not rebuilt (billing): every payment answers
 * unpaid, so a paid fee plan never completes and the flow stays where the caller leaves it.
 */
package com.tellafen.crypto.enroll.alipay;

import android.content.Context;
import android.os.Handler;

public class MAliPay {

	public MAliPay(Context context, Handler handler) {
	}

	/**
	 * Pays price for the order body; always unpaid.
	 */
	public Result pay(String url, String body, float price, float cost) throws ResultDataParseException {
		return new Result(false);
	}

}
