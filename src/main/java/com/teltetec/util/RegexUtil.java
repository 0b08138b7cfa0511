/*
 * Finds phone-number-like digit runs and web or ftp addresses in text, either as a list or as
 * yes/no tests. The patterns are written out again in each method, and hasMobileNumber uses only
 * the third phone alternative.
 */
package com.teltetec.util;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtil {

    /**
     * Phone-like matches come first, then URL matches, each in text order. When isUnique is true,
     * repeated matches are dropped.
     */
    public static ArrayList<String> extractContacts(String s ,boolean isUnique){
        ArrayList<String> list = new ArrayList<String>();
        // There are three alternatives: a run of 10 to 12 digits, a 3-4 digit prefix with a hyphen
        // and 7-8 digits (as in "0571-87654321"), or an 11-digit run starting with 1. On a
        // 13-digit run, the greedy first alternative takes the first 12 digits.
        Pattern pattern = Pattern.compile("\\d{10,12}|(\\d{3,4}-)\\d{7,8}|(1[3|5|7|8|][0-9]{9})");
        Matcher matcher = pattern.matcher(s);

        while (matcher.find()) {
            if(isUnique) {
                // URL matches are checked against the same list, so a URL equal to an earlier
                // phone match is not added again.
                if (!list.contains(matcher.group()))
                    list.add(matcher.group());
            }else{
                list.add(matcher.group());
            }
        }

        Pattern urlPattern = Pattern.compile("((((ht|f)tp(s?))\\://)|(www.))([\\w-]+\\.)+[^\u4e00-\u9fa5|,]*");
        Matcher urlMatcher = urlPattern.matcher(s);

        while(urlMatcher.find()){
            if(isUnique) {
                if (!list.contains(urlMatcher.group()))
                    list.add(urlMatcher.group());
            }else{
                list.add(urlMatcher.group());
            }
        }

        return list;
    }

    public static boolean hasPhoneNumber(String s){
        Pattern pattern = Pattern.compile("\\d{10,12}|(\\d{3,4}-)\\d{7,8}|(1[3|5|7|8|][0-9]{9})");
        Matcher matcher = pattern.matcher(s);
        return matcher.find();
    }

    public static boolean hasUrl(String s){
        Pattern pattern = Pattern.compile("((((ht|f)tp(s?))\\://)|(www.))([\\w-]+\\.)+[^\u4e00-\u9fa5|,]*");
        Matcher matcher = pattern.matcher(s);
        return matcher.find() ;
    }

    public static boolean hasMobileNumber(String s){
        Pattern pattern = Pattern.compile("(1[3|5|7|8|][0-9]{9})");
        Matcher matcher = pattern.matcher(s);
        return matcher.find() ;
    }

}
