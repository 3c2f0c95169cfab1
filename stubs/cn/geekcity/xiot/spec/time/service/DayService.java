// Stand-in: no registry serves the xiot library.
package cn.geekcity.xiot.spec.time.service;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Set;

/**
 * Weekends and the given holidays are holidays; every other day is a workday.
 */
public class DayService {
    private final Set<LocalDate> holidays;

    public DayService(Set<LocalDate> holidays) {
        this.holidays = holidays;
    }

    public boolean isHoliday(LocalDate date) {
        DayOfWeek d = date.getDayOfWeek();
        return d == DayOfWeek.SATURDAY || d == DayOfWeek.SUNDAY || holidays.contains(date);
    }
}
