package com.syromex.sdk.api;

import java.util.List;

/**
 * interface to access SyroMex delivering and cylcing logic
 * 
 */
public interface IMotilitySliderView extends IMotilityConfiguration{

	/**
	 * When single access point is requested the MOTILITY Service will try to fetch an add for that (random).
	 * <p>
	 * If no add is available an 'empty' MOTILITY View will be shown instead
	 * 
	 * @param placements
	 *            enable one or more accesspoints, because SyroMex will
	 *            return different advertisements for the same advertisement
	 *            type so you may to restrict the group of select ads
	 * @param serviceInfoData
	 *            serviceInfoData for statistic tracking
	 */
	void requestAds(List<String> placements, String serviceInfoData);
	

}
