package com.rentavan.jira.emh.integration;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.rentavan.jira.emh.api.integration.ITTaggedAttachmentsManager;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAttachmentTagEntity;
import com.rentavan.jira.emh.ui.ao.JEMHAttachmentTagEntity.JEMHAttachmentTagType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class DefaultITJEMHTaggedAttachmentsManager implements ITTaggedAttachmentsManager {
	
	private IJEMHActiveObjectService fAos;
	
	@Autowired
	public DefaultITJEMHTaggedAttachmentsManager (IJEMHActiveObjectService aos)
	{
		this.fAos = aos;
	}

	/**
	 * <p> Deletes old attachment tag records from the Active Object database </p>
	 */
	@Override
	public void deleteOldAttachmentTags() {
		this.fAos.deleteOldAttachmentTags();

	}

	/**
	 * <p> Determines if provided attachment is tagged by JEMH with the given tag type </p>
	 * 
	 * @param attachmentId - Id of attachment to check
	 * @param tagType - requested tag type to check
	 */
	@Override
	public boolean isAttachmentTagged(Long attachmentId, String tagType) {
		boolean result = false;
		
		if (tagType != null && !tagType.isEmpty())
		{
			boolean tagTypeFound = false;
			
	        // Checking the name first keeps valueOf from throwing IllegalArgumentException on an
	        // unknown tag type. The match is exact and case-sensitive.
	        for (JEMHAttachmentTagType value : JEMHAttachmentTagType.values())
	        {
	        	if (value.name().equals(tagType))
	        	{
	        		tagTypeFound = true;
	        		break;
	        	}
	        }

	        // Unknown, null or empty tag types return false without querying the store.
	        if (tagTypeFound)
	        	result = this.fAos.isAttachmentTagged(attachmentId, JEMHAttachmentTagType.valueOf(tagType));
		}

		return result;
	}
	
	/**
	 * <p> Gets tag type assigned to the provided attachment id</p>
	 * 
	 * @param attachmentId - ID of an attachment to get its tag type
	 */
	@Override
	public String getAttachmentTagType(Long attachmentId) {
		String result = null;
		
		JEMHAttachmentTagEntity attachmentTagEntity = this.fAos.getAttachmentTag(attachmentId);
		
		if (attachmentTagEntity != null)
		{
			// The checks run in a fixed precedence: event, then post function, then ad-hoc. A
			// record with none set, or no record at all, gives null.
			if (attachmentTagEntity.isSentByEvent())
			{
				result = "SENT_BY_EVENT";
			}
			else if (attachmentTagEntity.isSentByPostfunction())
			{
				result = "SENT_BY_POSTFUNCTION";
			}
			else if (attachmentTagEntity.isSentByAdHoc())
			{
				result = "SENT_BY_ADHOC";
			}
	        
		}

		return result;
	}

}
