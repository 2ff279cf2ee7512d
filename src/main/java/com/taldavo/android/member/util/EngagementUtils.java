package com.taldavo.android.member.util;

import android.text.TextUtils;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.creditcard.CreditCard;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * Utilities for engagement to consolidate  helper methods for CCs, etc.
 */

public class EngagementUtils {

	/**
	 * Names are compared through toString(), so each constant must match the card name exactly,
	 * case included.
	 */
	enum cardName {
		Visa,
		MasterCard,
		Discover,
		AmericanExpress
	}
	
	/**
	 * Helper method for getting the appropriate <code>Integer</code> drawable resource
	 * from the credit card name
	 * @param cardName The name of the <code>CreditCard</code> (provided in <code>CreditCard</code>)
	 * @return the drawable resource id, or 0 if cardName is null
	 */
	public static int getCreditCardImageByName(String cardName) {
		// Any non-null name other than Visa, MasterCard or Discover, unknown ones included, maps
		// to the American Express image. Only null gives 0.
		int rtnValue = 0;
		
		if(cardName != null)	{
			if(cardName.equals(EngagementUtils.cardName.Visa.toString()))	{
				rtnValue = R.drawable.ic_ccard_visa;
			}
			else if(cardName.equals(EngagementUtils.cardName.MasterCard.toString()))	{
				rtnValue = R.drawable.ic_ccard_mastercard;
			}
			else if(cardName.equals(EngagementUtils.cardName.Discover.toString()))	{
				rtnValue = R.drawable.ic_ccard_disc;
			}
			else	{
				rtnValue = R.drawable.ic_ccard_amex;
			}
		}

		return rtnValue;
	}
	
	/**
	 * Retrieve the <code>CreditCard</code> in the list of cards with the given card number
	 * @param cards The <code>List</code> of <code>CreditCard</code>s to search through
	 * @param ccNumber The card number to match against
	 * @return the first <code>CreditCard</code> that matches, or null if no card was found
	 */
	public static CreditCard getCreditCardByNumber(List<CreditCard> cards, String ccNumber)	{
		CreditCard rtnCard = null;
		if(cards != null)	{
			for(CreditCard cc : cards) {
		        // This matches on each card's regex, not on equality, and the first card in list
		        // order whose pattern matches wins.
		        if (ccNumMatchesRegex(ccNumber, cc.getRegex())) {
		            rtnCard = cc;
		            break;
		        }
			}
		}
		
		return rtnCard;
	}
	
	/**
	 * Retrieve the <code>CreditCard</code> with the given resourceName from the given list
	 * @param cards The <code>List</code> of <code>CreditCard</code>s to search through
	 * @param resourceName the name of the resource ("resourceName" from CreditCard) 
	 * @return The <code>CreditCard</code> with the given resourceName
	 */
	public static CreditCard getCreditCardByResourceName(List<CreditCard> cards, String resourceName)	{
		CreditCard rtnCard = null;
		// Unlike the number lookup, cards and resourceName must be non-null or this throws
		// NullPointerException.
		for(CreditCard cc: cards)	{
			if(resourceName.equals(cc.getResourceName()))	{
				rtnCard = cc;
				break;
			}
		}
		
		return rtnCard;
	}
	
	private static boolean ccNumMatchesRegex(String cardNo, String regex) {
	    boolean matches = false;
	    
	    // A null or empty number or pattern never matches.
	    if (TextUtils.isEmpty(cardNo) || TextUtils.isEmpty(regex)) {
	        return matches;
	    }
	    
	    Pattern p = Pattern.compile(regex);
        // The whole trimmed number must match (matches(), not find()). The pattern is compiled on
        // every call.
        Matcher m = p.matcher(cardNo.trim());
        matches = m.matches();
        
        return matches;
	}
	
	public static boolean isAllowLimitedBandwidthVideo() {
		MemberAppData memAppData = MemberAppData.getInstance();
		InstallationConfiguration config = memAppData.getInstallationConfiguration();
		
		// This assumes the installation configuration is already loaded; a null one throws here.
		return config.isAllowLimitedBandwidthVideo();
	}
}
