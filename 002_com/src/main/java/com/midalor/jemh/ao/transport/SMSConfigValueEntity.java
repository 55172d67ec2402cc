package com.midalor.jemh.ao.transport;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("TRN_SMS_CONFIG_VAL")
public interface SMSConfigValueEntity extends Entity {

	/**
	 * This accessor is the foreign key that SMSConfigEntity.getValues follows.
	 */
	public SMSConfigEntity getSMSConfigEntity();
	public void setSMSConfigEntity(SMSConfigEntity configEntity);
	
	/**
	 * @param value the key setter
	 */
	public void setKey(String value);
	public String getKey();

	/**
	 * @return the configuration value for this instance
	 */
	public String getValue();
	public void setValue(String value);
	
	/**
	 * @param value the field type
	 */
	public void setFieldType(String value);
	public String getFieldType();

	/**
	 * @param value the weight
	 */
	public void setWeight(int value);
	/**
	 * Weight is a plain int. getValues declares no ordering, so any sort by weight is left to the
	 * caller.
	 */
	public int getWeight();
	
}
