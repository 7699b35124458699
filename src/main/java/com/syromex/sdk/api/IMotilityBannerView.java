package com.syromex.sdk.api;

import java.util.List;

/**
 * interface to access SyroMex delivering and cylcing logic
 * for banner enchantments (single and rotating)
 * 
 */
public interface IMotilityBannerView extends IMotilityConfiguration{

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
	void requestSingleBanner(List<String> placements, String serviceInfoData);
	
	/**
	 * When only one MotilityBannerView is shown:
	 * <p> 
	 * If no MOTILITY Ads are available only the remaining slots are filled with a neutral motility filler add.
	 *
	 *	otherwise - if more than 1 MOTILITY View is shown:
	 *	<p>
	 *	The slots of all MOTILITY views are filled randomly with the available mix of responses to the request.
	 *	<p>
	 *	If no MOTILITY Ads are available the remaining slots are filled with a specific motility filler add for this view
	 *
	 * @param placements
	 *            enable one or more accesspoints, because SyroMex will
	 *            return different advertisements for the same advertisement
	 *            type so you may to restrict the group of select ads
	 * @param serviceInfoData
	 *            serviceInfoData for statistic tracking
	 */
	void requestRotatingBanners(List<String> placements, String serviceInfoData);
}
