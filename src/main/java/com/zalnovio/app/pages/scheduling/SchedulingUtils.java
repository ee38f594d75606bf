/*
 * Static formatting helpers for the scheduling pages: an address line with blank parts dropped and
 * order reversed for right-to-left, time ranges built from a positional string array, a service
 * label with price, and a gender icon choice. The static formatter prints amounts with at most
 * three fraction digits.
 */
package com.zalnovio.app.pages.scheduling;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SchedulingUtils
{
    private static NumberFormat formatter = new DecimalFormat("##.###");

    /**
     * Blank parts are skipped, and the rest are joined with ", ". With main address A, city C and
     * a blank state the result is "A, C", or "C, A" when the app is right-to-left.
     */
    public static String GetFormattedAddress(ISchedulingPageData.ISchedulingAddressData address)
    {
        final List<String> addrDataList = new ArrayList<String>();

        if(!Utils.Strings.isBlankString(address.getMainAddress()))
        {
            addrDataList.add(address.getMainAddress());
        }

        if(!Utils.Strings.isBlankString(address.getSecondaryAddress()))
        {
            addrDataList.add(address.getSecondaryAddress());
        }

        if(!Utils.Strings.isBlankString(address.getCity()))
        {
            addrDataList.add(address.getCity());
        }

        if(!Utils.Strings.isBlankString(address.getState()))
        {
            addrDataList.add(address.getState());
        }

        if(Injector.getInstance().inject(IAppData.class).isRtl())
        {
            Collections.reverse(addrDataList);
        }

        return Utils.Strings.join(addrDataList, ", ");
    }

    public static String stringBuilderStartDayAndTime(String[] sTimeMap)
    {
        // The array needs at least eight entries. This reads indexes 5, 1, 0, 7 and 6, and is the
        // same as stringBuilderStartTime with entry 5 and a space put in front.
        return sTimeMap[5] + " " + sTimeMap[1] + ":" + sTimeMap[0] + "-" + sTimeMap[7] + ":" + sTimeMap[6];
    }

    public static String stringBuilderStartTime(String[] sTimeMap)
    {
        return sTimeMap[1] + ":" + sTimeMap[0] + "-" + sTimeMap[7] + ":" + sTimeMap[6];
    }

    public static String stringBuilderTypeNameGenderPrice(ISchedulingPageData.ISchedulingServiceData mServiceData)
    {
        StringBuilder tmp = new StringBuilder();
        tmp.append(mServiceData.getName());
        tmp.append(" ");
        ISchedulingPageData.ISchedulingPriceData price = mServiceData.getPrice();
        // A null or non-positive price appends nothing, leaving the name with a trailing space.
        // Name "X", sign "$" and amount 25.0 give "X $25".
        if (price != null && price.getAmount() > 0)
        {
            final String currency = price.getCurrencySign();
            final String amount = formatter.format(price.getAmount());
            tmp.append(currency);
            tmp.append(amount);
        }
        return tmp.toString();
    }

    public static int GetGenderIcon(ISchedulingPageData.ISchedulingPersonnelData person)
    {
        // "0" gives the male icon and "1" the female icon, and any other value falls back to the
        // male icon. getGender must not return null.
        return (person.getGender().equalsIgnoreCase("0"))?R.drawable.ic_male:((person.getGender().equalsIgnoreCase("1"))?R.drawable.ic_female:R.drawable.ic_male);
    }

}
