/*
 * Holds a fixed static map from numeric account ID strings to tester display names, filled once
 * when the class is first initialized.
 */
package com.zalmerix.android.elsalin;

import java.util.HashMap;

public class AlphaTesters 
{
    /**
     * Lookups use the exact ID string as the key; an ID not in this map returns null from get.
     */
    public static final HashMap<String,String> ALPHA_TESTERS = new HashMap<String, String>();
    static
    {
       ALPHA_TESTERS.put("113332522181655339725", "Tester One");
       ALPHA_TESTERS.put("107846415926647187358", "Tester Two");
       ALPHA_TESTERS.put("116975558036600876845", "Tester Three");
       ALPHA_TESTERS.put("110103522348780839164", "Tester Four");
       ALPHA_TESTERS.put("102331822219386512986", "Tester Five");
       ALPHA_TESTERS.put("104812727885972574577", "Tester Six");
       ALPHA_TESTERS.put("105736426191182030739", "Tester Seven");
       ALPHA_TESTERS.put("112384203561631342531", "Tester Eight");
	   ALPHA_TESTERS.put("110869919159471158512", "Tester Nine");
	   ALPHA_TESTERS.put("112370448260729557410", "Tester Ten");
	   ALPHA_TESTERS.put("101668297663857982690", "Tester Eleven");
	   ALPHA_TESTERS.put("105561506442930470781", "Tester Twelve");
    }
}
