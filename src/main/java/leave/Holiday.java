/*
 * Holds one holiday read from JSON: a name, a date string in year-month-day order and an
 * every-year flag. The date string is split on "-" and parsed to numbers each time it is used: in
 * the Kotlin calendar conversion, in isHoliday and in getValidDate. A malformed date therefore
 * throws in those methods, not in bind.
 */
package leave;

import database.messengermodel.Model;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class Holiday {
    public static String KEY_NAME = "Name";
    public static String KEY_HOLIDAY_DATE = "HolidayDate";
    public static String KEY_IS_EVERY_YEAR = "IsEveryYear";
    public String name="";
    public String date="";
    public boolean everyYear=false;

    /**
     * Any exception is swallowed, so fields not yet set keep their defaults of empty strings and
     * false.
     */
    public void bind(JSONObject jsonObject) {
        try {
            name=Model.getString(jsonObject,KEY_NAME);
            date=Model.getString(jsonObject,KEY_HOLIDAY_DATE);
            everyYear=Model.getBoolean(jsonObject,KEY_IS_EVERY_YEAR,false);
        }catch (Exception e){
        }
    }

    public com.privalia.outputtaskkotlinlib.ui.calendar.Holiday convertToKotlinHoliday(){
        String dateArr[]=date.split("-");
        int day=Integer.parseInt(dateArr[2]);
        int month=Integer.parseInt(dateArr[1]);
        int year=Integer.parseInt(dateArr[0]);

        com.privalia.outputtaskkotlinlib.ui.calendar.Holiday holiday=new com.privalia.outputtaskkotlinlib.ui.calendar.Holiday(day,month,year);
        holiday.setEveryYear(everyYear);
        return holiday;
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1. Example: a stored "2023-12-25" with everyYear
     * true matches 25 Dec 2024, because only day and month are compared; with everyYear false the
     * year must match too.
     */
    public boolean isHoliday(Date date){
        String dateArr[]=this.date.split("-");
        int day=Integer.parseInt(dateArr[2]);
        int month=Integer.parseInt(dateArr[1]);
        int year=Integer.parseInt(dateArr[0]);

        Calendar calendar=Calendar.getInstance();
        calendar.setTime(date);
        int _day = calendar.get(Calendar.DATE);
        int _month = calendar.get(Calendar.MONTH)+1;
        int _year = calendar.get(Calendar.YEAR);

        if(everyYear==true&&_day==day&&_month==month){
            return true;
        }else if(_day==day&&_month==month&&_year==year){
            return true;
        }
        return false;
    }

    /**
     * A recurring holiday from another year is rebuilt in the current year without zero padding,
     * so "2020-03-05" read in 2024 gives "2024-3-5". Non-recurring dates and same-year dates are
     * returned unchanged.
     */
    public String getValidDate(){
        if(everyYear==true){
            String dateArr[]=date.split("-");
            int day=Integer.parseInt(dateArr[2]);
            int month=Integer.parseInt(dateArr[1]);
            int year=Integer.parseInt(dateArr[0]);
            int _year=Calendar.getInstance().get(Calendar.YEAR);
            if(_year!=year){
                return _year+"-"+month+"-"+day;
            }
        }
        return date;
    }
}
