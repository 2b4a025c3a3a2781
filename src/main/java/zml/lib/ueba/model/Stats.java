/*
 * Keeps a short count history for each weekend day and, per calendar month, flags for the day
 * indices seen. addEntry appends to one day's list, incrementWeeks pads and trims every list once
 * per new date, and addDailyEntry marks days while pruning old months.
 */
package zml.lib.ueba.model;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import zml.lib.anomalydetection.ema.PeriodType;

public class Stats {

    private List<List<Integer>> weekendCount=null;
    private int noOfWeeks=0;
    private int incrementDate=0;
    private final Map<Integer,boolean []> monthVsIsDayIndexArray;
    /**
     * Leaves both collections null, so every update method then throws NullPointerException.
     */
    private Stats (){monthVsIsDayIndexArray=null;}
    public Stats (int daysInWeekend){
        if (daysInWeekend>0){
            weekendCount= new ArrayList<>();            
            for (int i=0;i<daysInWeekend;i++){
                List<Integer> list=new LinkedList<>();
                weekendCount.add(list);
            }
        }
        noOfWeeks=0;
        monthVsIsDayIndexArray=new HashMap<>();
    }

    public List<List<Integer>> getWeekendCount() {
        return weekendCount;
    }

    public Map<Integer,boolean []> getMonthVsIsDayIndexArray() {
        return monthVsIsDayIndexArray;
    }

    public int getIncrementDate() {
        return incrementDate;
    }

    public int getNoOfWeeks() {
        return noOfWeeks;
    }

    /**
     * Skips n when it equals the list's last value, so repeated counts are stored once; the
     * Integer is unboxed, so values are compared. This needs a positive constructor day count.
     */
    public void addEntry(int index,int n){
        List<Integer> e=weekendCount.get(index);
        if (!e.isEmpty() && e.get(e.size()-1)==n)
            return;
        e.add(n);
    }
    
    public void addDailyEntry(LocalDateTime dt){
        int index=PeriodType.getDayIndex(dt);
        int month=dt.getMonthValue();
        if (monthVsIsDayIndexArray.containsKey(month)){
            boolean [] item=monthVsIsDayIndexArray.get(month);
            item[index]=true;
        }
        else{
            // PeriodType.getDayIndex must return 0 to 34, or the store throws
            // ArrayIndexOutOfBoundsException.
            boolean [] items=new boolean [35];
            items[index]=true;
            // Month 6 keeps months 3 to 6, and month 2 wraps to keep 11, 12, 1 and 2. Every other
            // month is removed, so a skipped month leaves no stale entry behind.
            monthVsIsDayIndexArray.put(month, items);
            // keep only the most recent months, dropping every one four or more months back
            monthVsIsDayIndexArray.keySet().removeIf(m -> (month-m+12)%12>=4);
        }
    }
   
    /**
     * From five weeks held, a new date makes noOfWeeks 6, each five-entry list gains a trailing 0,
     * the loop drops its head, and the counter is capped back to 5. Because incrementDate starts
     * at 0, a first call with 0 does nothing.
     */
    public void incrementWeeks(int currentDate){
        if (currentDate==incrementDate)
            return;
        incrementDate=currentDate;        
        noOfWeeks++;
        for (List<Integer> e:weekendCount){
            if (e.size()<noOfWeeks)
                e.add(0);
            for (int i=noOfWeeks;i>5;i--)                
                e.remove(0);
        }
        if (noOfWeeks>5) noOfWeeks=5;
    }
    
}
