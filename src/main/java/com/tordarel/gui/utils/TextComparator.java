/*
 * Orders strings naturally by cutting each one into alternating runs of digits and non-digits and
 * comparing the runs pairwise. Each pair of runs is ordered first by its ComparisonMode and then
 * by that mode's own compare. When all shared runs tie, the string with fewer runs comes first.
 */
package com.tordarel.gui.utils;

import com.tordarel.commons.utils.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextComparator implements Comparator<String> {

    @Override
    public int compare(String strA, String strB) {
        return compareNatural(strA, strB);
    }

    public static int compareNatural(String strA, String strB) {
        List<Pair<ComparisonMode, String>> partsA = splitParts(strA);
        List<Pair<ComparisonMode, String>> partsB = splitParts(strB);
        
        int minPartsCount = Math.min(partsA.size(), partsB.size());
        for(int i = 0; i < minPartsCount; ++i) {
            ComparisonMode partAType = partsA.get(i).getFirst();
            ComparisonMode partBType = partsB.get(i).getFirst();
            
            int partTypeComparison = partAType.compareTo(partBType);
            if(partTypeComparison != 0)
                return partTypeComparison;
            
            String partAString = partsA.get(i).getSecond();
            String partBString = partsB.get(i).getSecond();
            
            int partComparison = partAType.compare(partAString, partBString);
            if(partComparison != 0)
                return partComparison;
        }
        
        // Reached only when all common runs tie, so "a1" sorts before "a1b". Null and empty
        // strings have no runs, so they equal each other and sort before any non-empty string.
        return new Integer(partsA.size()).compareTo(partsB.size());
    }
    
    private static List<Pair<ComparisonMode, String>> splitParts(String str) {
        if(str == null || str.isEmpty())
            return Collections.emptyList();
        
        List<Pair<ComparisonMode, String>> result = new ArrayList<Pair<ComparisonMode, String>>();
        
        // Each match is an optional digit run followed by an optional non-digit run. For "file10b"
        // the matches give ALPHA "file", then DIGIT "10" and ALPHA "b", and the final empty match
        // at the end adds nothing.
        Pattern pattern = Pattern.compile("(\\d*)(\\D*)");
        Matcher matcher = pattern.matcher(str);
        while(matcher.find()) {
            String digitGroup = matcher.group(1);
            if(!digitGroup.isEmpty()) {
                Pair<ComparisonMode, String> digitPart = new Pair<ComparisonMode, String>(ComparisonMode.DIGIT, digitGroup);
                result.add(digitPart);
            }
            
            String alphaGroup = matcher.group(2);
            if(!alphaGroup.isEmpty()) {
                Pair<ComparisonMode, String> alphaPart = new Pair<ComparisonMode, String>(ComparisonMode.ALPHA, alphaGroup);
                result.add(alphaPart);
            }
        }
        
        return result;
    }
}
