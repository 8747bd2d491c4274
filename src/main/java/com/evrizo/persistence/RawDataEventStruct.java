package com.evrizo.persistence;

/**
 * One row of the events_struct table that RawDataEventsDB reads and writes.
 */
public class RawDataEventStruct {
	public String key;
	public String type;
	public String startDate;
	public String endDate;
	public String label;
	public String value;
	public String descriptor;
	public String other;
}
