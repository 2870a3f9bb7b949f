/*
 * Converts between a Date and the two ASN.1 time types. The ASN1 constructor strips a trailing Z
 * and any fractional seconds, picks a pattern by type and digit count, and parses in UTC. toAsn1
 * chooses the type by the date's UTC year and always writes seconds and a Z.
 */
package com.normerio.hsjpki.pki.asn1;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Time ::= CHOICE { UTCTime, GeneralizedTime }. Dates from 1950 to 2049 are written as UTCTime,
 * others as GeneralizedTime (RFC 5280).
 */
public class ChoiceOfTime {

	private final Date date;

	public ChoiceOfTime(Date date) {
		this.date = date;
	}

	public ChoiceOfTime(ASN1 time) throws ASN1Exception {
		String s = (String) time.getValue();
		boolean utc = time.isType(ASN1Type.utcTimeType);
		if (!utc && !time.isType(ASN1Type.generalizedTimeType))
			throw new ASN1Exception("UTCTime이나 GeneralizedTime이 아닙니다: " + time.getType());
		try {
			String digits = s.endsWith("Z") ? s.substring(0, s.length() - 1) : s;
			int fraction = digits.indexOf('.');
			if (fraction >= 0)
				digits = digits.substring(0, fraction);
			// A 10-digit UTCTime or a 12-digit GeneralizedTime has no seconds field; any other
			// length is parsed with the pattern that includes seconds.
			String pattern = utc ? (digits.length() == 10 ? "yyMMddHHmm" : "yyMMddHHmmss")
					: (digits.length() == 12 ? "yyyyMMddHHmm" : "yyyyMMddHHmmss");
			SimpleDateFormat f = format(pattern);
			if (utc) {
				Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				// Two-digit years fall in the hundred years starting at 1950, so 49 reads as 2049
				// and 50 as 1950, matching the range toAsn1 writes as UTCTime.
				c.set(1950, 0, 1, 0, 0, 0);
				f.set2DigitYearStart(c.getTime());
			}
			date = f.parse(digits);
		} catch (ParseException e) {
			throw new ASN1Exception("시간 형식 오류: " + s);
		}
	}

	private static SimpleDateFormat format(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		f.setLenient(false);
		return f;
	}

	public Date getDate() {
		return date;
	}

	public ASN1 toAsn1() {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTime(date);
		int year = c.get(Calendar.YEAR);
		if (year >= 1950 && year < 2050)
			return new UTCTime(format("yyMMddHHmmss").format(date) + "Z");
		return new GeneralizedTime(format("yyyyMMddHHmmss").format(date) + "Z");
	}

	public ASN1 toASN1() {
		return toAsn1();
	}

	public ASN1 toASN1Object() {
		return toAsn1();
	}

	@Override
	public String toString() {
		return date.toString();
	}
}
