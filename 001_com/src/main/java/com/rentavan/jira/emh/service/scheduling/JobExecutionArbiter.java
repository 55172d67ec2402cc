/*
 * Decides whether a daily job set for a given hour and minute should fire now, given when it last
 * fired, and builds a readable "due in" message. It fires when the clock's hour and minute match
 * exactly, or when more than a day has passed since the last firing. Otherwise it measures the
 * time until the slot later today or tomorrow.
 */
package com.rentavan.jira.emh.service.scheduling;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class JobExecutionArbiter {

	private static final Logger LOG = Logger.getLogger(JobExecutionArbiter.class);
	private int fHour;
	private int fMinute;
	private Date fLastFired;
	private String fDueInMessage;

	public JobExecutionArbiter(int hourToExecuteAt, int minuteToExecuteAt, Date lastDate) {
		fHour = hourToExecuteAt;
		fMinute = minuteToExecuteAt;
		fLastFired = lastDate;
	}

	private void updateCalendar(Calendar cal)
	{
		// Used both to test the overdue case (last firing plus one day) and to move the schedule
		// to tomorrow.
		cal.add(Calendar.DAY_OF_YEAR, 1);
	}

	public boolean isDue()	{

		// machine date/time
		boolean isDue = false;
		Calendar cNow = Calendar.getInstance();
		int currentHour = cNow.get(Calendar.HOUR_OF_DAY);
		int currentMinute = cNow.get(Calendar.MINUTE);

		// due for scheduled date/time
		Calendar cSched = Calendar.getInstance();
		// Seconds and milliseconds keep the current time's values, so the gap to now is close to
		// whole minutes.
		cSched.set(Calendar.HOUR_OF_DAY, fHour);
		cSched.set(Calendar.MINUTE, fMinute);

		// last firing was missed
		boolean isOverdue = false;
		if (fLastFired != null) {
			Calendar lfCal = Calendar.getInstance();
			lfCal.setTime(fLastFired);
			updateCalendar(lfCal);
			// Example: last fired Monday 10:00, now Tuesday 10:05; Tuesday 10:00 is before now, so
			// the job is overdue.
			if (lfCal.before(cNow)) {
				isOverdue = true;
			}
		}

		if (currentHour == fHour && currentMinute == fMinute) {
			// ON TIME
			LOG.info("Firing ON-TIME at: " + String.format("%02d:%02d", fHour, fMinute));
			setDueIn("Firing now!");
			isDue = true;

		} else if (isOverdue) {
			// OVERDUE
			LOG.info("OVERDUE (last fired at " + fLastFired.toGMTString() + ") Firing now");
			setDueIn("Overdue, firing now!");
			isDue = true;

		} else if (cSched.after(cNow)){
			// due today
			long millis = cSched.getTime().getTime() - cNow.getTime().getTime();
			// Example: 5,400,000 ms / 60 / 60 gives 1500, / 1000 gives 1 hour; (5,400,000 -
			// 3,600,000) / 60,000 gives 30, shown as 01:30 (HH:mm).
			int hrs = (int) (millis / 60/ 60) / 1000;
			int mins = (int) (millis - (hrs * 1000 *60*60)) / (1000*60);
			String dueIn = String.format("%02d:%02d (HH:mm)", hrs, mins);
			setDueIn(dueIn);

		} else {
			// due tomorrow
			updateCalendar(cSched);
			long millis = cSched.getTime().getTime() - cNow.getTime().getTime();
			int hrs = (int) (millis / 60/ 60) / 1000;
			int mins = (int) (millis - (hrs * 1000 *60*60)) / (1000*60);
			String dueIn = String.format("%02d:%02d (HH:mm)", hrs, mins);
			setDueIn(dueIn);
		}

		return isDue;

	}

	private void setDueIn(String dueIn) {
		fDueInMessage = dueIn;
	}

	public String getDueInMessage() {
		if (fDueInMessage == null) {
			// The message is built lazily by calling isDue, which also logs when the job fires.
			isDue();
		}
		return fDueInMessage;
	}

}
