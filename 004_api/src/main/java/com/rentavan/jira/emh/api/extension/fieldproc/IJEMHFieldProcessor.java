package com.rentavan.jira.emh.api.extension.fieldproc;

import com.rentavan.jira.emh.api.IJEMHFieldProcessorKeys;
import com.rentavan.jira.emh.api.extension.IJEMHModuleProvider;

import java.util.Collection;
import java.util.Map;

/**
 * Call order from the method docs: init(ctx) comes before isHandlerOwnsMessage and
 * isHandlerOptOutOfJEMHPostConfig, and handleDelete comes after the message is fully processed.
 * When isHandlerOwnsMessage returns true, deleting the message is this processor's job instead of
 * JEMH's. getExecutionLog must return HTML, because it is appended to the processing record.
 */
public interface IJEMHFieldProcessor extends IJEMHModuleProvider, IJEMHFieldProcessorKeys {

	/**
	 * prepare this extension for final use. This method is called prior any all
	 * calls to isHandlerOwnsMessage() and isHandlerOptOutOfJEMHPostConfig(). It
	 * will also be given sufficient data for the direct child classes to do any
	 * execution caching that they may need to perform to speed up repeat execution
	 * performance, or output error messages.
	 * 
	 * @param ctx
	 */
	public abstract void init(IJEMHFieldProcessorContext ctx);

	/**
	 * get the context of this field processor instance.
	 * 
	 * @return
	 */
	public IJEMHFieldProcessorContext getContext();

	/**
	 * A method to check whether this field handler takes ownership of the message.
	 * In other words whether the message will be deleted by JEMH or it will be
	 * deleted during processing by the field handler.
	 * 
	 * @return
	 */
	public abstract boolean isHandlerOwnsMessage();

	/**
	 * A method to check whether this field handler wants to skip the JEMH "Post
	 * configured fields" processing step
	 * 
	 * @return
	 */
	public abstract boolean isHandlerOptOutOfJEMHPostConfig();

	/**
	 * A method to return how many field maps this fieldprocessor is able to build
	 * 
	 * @return
	 */
	public abstract int getFieldCount();

	/**
	 * A method to return the field maps this fieldprocessor builds
	 * 
	 * @return
	 */
	public Collection<Map<String, Object>> getFieldMaps() throws FieldProcessorException;

	/**
	 * A method to handle the deletion of the message (when the message has been
	 * completely processed
	 */
	public abstract void handleDelete();

	/**
	 * a method to copy the state of this instance of IJEMHFieldProcessor to another
	 * instance
	 * 
	 * @param othernum
	 */
	public abstract void copyTo(int othernum);

	/**
	 * return in HTML an execution log. This log will be appended to AO field
	 * processing record.
	 * 
	 * @return formatted HTML Display log
	 */
	public String getExecutionLog();
}
