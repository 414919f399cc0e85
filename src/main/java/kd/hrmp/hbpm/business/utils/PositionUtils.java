/*
 * Date handling of the position version lists: the filter of the versions valid on a day, and the
 * day of a "yyyy-MM-dd" text.
 */
package kd.hrmp.hbpm.business.utils;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class PositionUtils {

    /** Versions valid on the date's day and not discarded; null for no date. */
    public static QFilter getHisFilter(Date date) {
        if (date == null) {
            return null;
        }
        Date day = HRDateTimeUtils.truncateDate(date);
        return new QFilter("iscurrentversion", "=", "0").and(new QFilter("bsed", "<=", day)).and(new QFilter("bsled", ">=", day))
                .and(new QFilter("datastatus", "in", Arrays.asList(HisModelDataStatusEnum.TO_BE_EFFECT.getStatus(),
                        HisModelDataStatusEnum.EFFECTING.getStatus(), HisModelDataStatusEnum.EXPIRED.getStatus())));
    }

    /** The day of a "yyyy-MM-dd" text; null for a null, empty or unparseable text. */
    public static Date formatDate(String text) {
        if (HRStringUtils.isEmpty(text)) {
            return null;
        }
        try {
            return HRDateTimeUtils.localDate2Date(LocalDate.parse(text));
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
