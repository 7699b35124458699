package com.syromex.sdk.api;

import com.syromex.sdk.data.MotilityServiceAccessType;

import java.util.List;

/**
 * interface to access SyroMex delivering and cylcing logic
 * 
 */
public interface IMotilityAdRequester extends IMotilityConfiguration{

	/**
	 * @param adConfigurationIds
	 *            enable one or more accesspoints, because SyroMex will
	 *            return different advertisements for the same advertisement
	 *            type so you may to restrict the group of select ads
	 * @param advertisementTypeList
	 *            type of advertisements
	 * @param serviceInfoData
	 *            serviceInfoData for statistic tracking
	 */
	void requestAd(List<String> adConfigurationIds, List<MotilityServiceAccessType> advertisementTypeList, String serviceInfoData);

	/**
	 * 
	 * @param placements
	 *            specify certain apps to be shown in AppWall
	 * @param serviceInfoData
	 *            serviceInfoData for statistic tracking
	 */
	void requestAppWall(List<String> placements, String serviceInfoData);

	/**
	 * 
	 * @param placements
	 *            restrict the requested ads (specify interests which are cover
	 *            wanted content types)
	 * @param serviceInfoData
	 *            serviceInfoData for statistic tracking
	 */
	void requestFullsizeBanner(List<String> placements, String serviceInfoData);

	/**
	 * 
	 * @param placements
	 *            restrict the requested ads (specify interests which are cover
	 *            wanted content types)
	 * @param serviceInfoData
	 *            serviceInfoData for statistic tracking
	 */
	void requestRichMedia(List<String> placements, String serviceInfoData);

	/**
	 * 
	 * @param placements
	 *            restrict the requested ads (specify interests which are cover
	 *            wanted content types)
	 * @param serviceInfoData
	 *            serviceInfoData for statistic tracking
	 */
	void requestInterstitial(List<String> placements, String serviceInfoData);

	/**
	 * @param placements
	 *            restrict the requested ads (specify interests which are cover
	 *            wanted content types)
	 * @param serviceInfoData
	 *            serviceInfoData for statistic tracking
	 */
	void requestDialog(List<String> placements, String serviceInfoData);

	/**
	 * @param adConfigurationIds
	 *            enable one or more advertisement accesspoints
	 * @param messages
	 *            messages for the notification
	 * @param serviceInfoData
	 *            serviceInfoData for statistic tracking
	 */
	void requestNotification(List<String> adConfigurationIds,
			List<String> messages, String serviceInfoData);
	
	/**
	 * @param adConfigurationIds
	 *            enable one or more advertisement accesspoints
	 * @param serviceInfoData
	 *            serviceInfoData for statistic tracking
	 *            
	 */
	void requestVideo(List<String> adConfigurationIds, String serviceInfoData);
}
