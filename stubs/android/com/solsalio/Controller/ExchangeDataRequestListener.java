// Stand-in for the ad-exchange SDK (com.solsalio): callback of ExchangeDataService.requestDataAsyn; result 0 means no data.
package com.solsalio.Controller;

public interface ExchangeDataRequestListener {
	void dataReceived(int result);
}
