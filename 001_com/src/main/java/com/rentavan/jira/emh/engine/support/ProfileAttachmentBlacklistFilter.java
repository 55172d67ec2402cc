/*
 * Filters an email's attachments in four passes and returns whatever survives them. The passes are
 * a profile whitelist, a profile blacklist, global size and content-type rules, and a hash check
 * against known Jira icons, tagged avatars and global fingerprint entries. The profile passes
 * match an entry either as a file extension or as a regular expression over the filename. Each
 * decision is recorded in the inbound report. Every dropped attachment is collected so that its
 * inline image placeholder can be removed from the comment text at the end. Fingerprint entries
 * that match are stamped and saved.
 */
package com.rentavan.jira.emh.engine.support;

import com.atlassian.mail.MailUtils;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.engine.CommentDto;
import com.rentavan.jira.emh.engine.JEMHasher;
import com.rentavan.jira.emh.service.IJEMHAvatarHashManager;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHBlacklistingEntity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

public class ProfileAttachmentBlacklistFilter
{
	private static final Logger LOG = Logger.getLogger(ProfileAttachmentBlacklistFilter.class);
	
	/**
	 * 1024*1024 = 1,048,576 bytes; content of this size or larger skips the hash check.
	 */
	public static final long MAX_FILESIZE_FOR_MD5HASH = 1024*1024;
	
	private IJEMHActiveObjectService fAos = null;
	private IJEMHRuntimeConfig fConfig;
	private IJEMHInboundReport fReport;
	private IJEMHAvatarHashManager fAvatarHashManager;
	private Properties fInternalBlacklistedJiraIcons;
	
	
	
	/**
	 * Only stores collaborators; config, report, avatar manager and icon properties must be
	 * non-null, while a null aos skips both global passes.
	 */
	public ProfileAttachmentBlacklistFilter(final IJEMHActiveObjectService aos, final IJEMHAvatarHashManager avatarHashManager, final IJEMHRuntimeConfig config, final IJEMHInboundReport report, final Properties internalBlacklistedJiraIcons)
	{
		fAos = aos;
		fAvatarHashManager = avatarHashManager;
		fConfig = config;
		fReport = report;
		fInternalBlacklistedJiraIcons = internalBlacklistedJiraIcons;
	}
	
	
	public MailUtils.Attachment [] filter(CommentDto commentDto, MailUtils.Attachment [] atts, Map<String, String> contentIdFilenameMap)
	{
		// Collects every attachment dropped by any pass, so their inline placeholders can be
		// stripped from the comment at the end.
		List<MailUtils.Attachment> blacklistedFiles = new ArrayList<MailUtils.Attachment>();
		
		/*
		 * WHITELIST based FILTERING
		 */
		LOG.debug("Filtering attachments by Profile whitelist regexp");
		
		String [] whitelisted = fConfig.getWhitelistedAttachmentTypes();
		
		// Runs only when there are attachments and whitelist entries; with no whitelist, every
		// attachment passes this step.
		if (atts != null && atts.length > 0 && whitelisted != null && whitelisted.length > 0)
		{
			List<MailUtils.Attachment> l = new ArrayList<MailUtils.Attachment>();
			
			for (int i = 0; i < atts.length; i++)
			{		
				MailUtils.Attachment anAtt = atts[i];
				String attFilename = anAtt.getFilename();
				
				// An attachment with a null filename is neither kept nor blacklisted, so it drops
				// out of the result of this pass.
				if (attFilename != null)
				{
					boolean isWhitelisted = false;
					
					for (int j = 0; j < whitelisted.length; j++)
					{
						// An entry matches as an extension, so "PDF" accepts "report.pdf" ignoring
						// case, or as a regular expression over the whole filename.
						boolean endsWith = attFilename.toLowerCase().endsWith("."+whitelisted[j].trim().toLowerCase());
						boolean isRegexpMatch = attFilename.matches(whitelisted[j]);
						
						if (endsWith || isRegexpMatch)
						{					
							isWhitelisted = true;	
							break;
						}		
					}					
					if (!isWhitelisted)
					{
						fReport.addMessage("Attachments", "["+attFilename+"] blacklisted as it didn't match given whitelist params: "+EMHStringUtils.toCSV(whitelisted));
						blacklistedFiles.add(anAtt);
					}
					else
					{
						l.add(anAtt);
					}
				}
			}
			
			atts = new MailUtils.Attachment[l.size()];
			l.toArray(atts);
		}
		
		
		/*
		 * BLACKLIST based FILTERING
		 */
		LOG.debug("Filtering attachments by Profile blacklist regexp");
		
		String [] blacklisted = fConfig.getBlacklistedAttachmentTypes();
		// l holds the survivors for the global passes; when no blacklist applies, the else branch
		// fills it with the non-null attachments unchanged.
		List<MailUtils.Attachment> l = new ArrayList<MailUtils.Attachment>();
		
		if (atts != null && atts.length > 0 && blacklisted != null && blacklisted.length > 0)
		{						
			for (int i = 0; i < atts.length; i++)
			{
				MailUtils.Attachment anAtt = atts[i];
				
				if (anAtt != null)
				{
					String filename = anAtt.getFilename();						
					
					if (filename != null)
					{
						boolean isBlacklisted = false;
						
						for (int j = 0; j < blacklisted.length; j++)
						{
							// Uses the same extension-or-regexp test as the whitelist, but also
							// trims the filename before checking the extension.
							if (filename.toLowerCase().trim().endsWith("."+blacklisted[j].trim().toLowerCase()) || filename.matches(blacklisted[j]))
							{								
								isBlacklisted = true;
								
								String msg = "["+filename+"] blacklisted due to blacklist regexp: "+blacklisted[j];
								LOG.info(msg);
								fReport.addMessage("Attachments", msg);
								break;
							}							
						}						
						if (!isBlacklisted)
						{
							l.add(anAtt);
						}
						else
						{
							blacklistedFiles.add(anAtt);
						}
					}
				}
			}
			
			atts = new MailUtils.Attachment[l.size()];
			l.toArray(atts);
		}
		else if (atts != null)
		{			
			for (int i = 0; i < atts.length; i++)
			{
				if (atts[i] != null)
				{
					l.add(atts[i]);
				}
			}
		}
		
		/*
		 * GLOBAL BlackListing
		 * 
		 * - Size/contenttype based
		 * - Hash Magic
		 */				
		if (fAos != null)
		{
			// Size entries block attachments smaller than their ignore-below size, either for any
			// content type or only for a matching one.
			final JEMHBlacklistingEntity [] attBlacklists = fAos.getGlobalBlacklistEntitiesOfType(IJEMHDataTypes.JEMHBlacklistingEntityTypes.size);
			
			List<MailUtils.Attachment> toremove = new ArrayList<MailUtils.Attachment>();		
			
			try
			{
				for (Iterator<MailUtils.Attachment> iterator = l.iterator(); iterator.hasNext();)
				{
					final MailUtils.Attachment nextOne = iterator.next();				
					
					final int currentAttLen = nextOne.getContents().length;
					final String currentAttContentType = nextOne.getContentType();
					final String currentFilename = nextOne.getFilename();
					
					for (int i = 0; i < attBlacklists.length; i++)
					{					
						final int minSize = attBlacklists[i].getIgnoreBelowSize();
						final String blContentType = attBlacklists[i].getContentType();
						
						// Only sizes strictly below the threshold count: minSize 1024 blocks a
						// 1000-byte file but not a 1024-byte one.
						if (minSize > currentAttLen)
						{
							boolean isRegexp = false;
							
							if (blContentType != null)
							{
								try
								{
									// A content type that compiles as a pattern is also tried as a
									// regexp; otherwise it is compared only as literal text,
									// ignoring case.
									Pattern.compile(blContentType);
									isRegexp = true;								
								}
								catch (PatternSyntaxException pse)
								{
									LOG.debug(blContentType+" is not a valid regexp, using as static text: "+pse.getLocalizedMessage(), pse);
								}
							}
							
							//filter based on size only?
							if (attBlacklists[i].getContentType() == null)
							{
								String msg = currentFilename+" blacklisted through size only, was "+currentAttLen+"bytes, minimum is "+minSize+" bytes";
								LOG.debug(msg);
								fReport.addMessage("Attachments", msg);
								toremove.add(nextOne);
								blacklistedFiles.add(nextOne);
							}
							//probably filter based on size and type
							else if (blContentType.equalsIgnoreCase(currentAttContentType) || (isRegexp && currentAttContentType.matches(blContentType)))
							{
								String msg = currentFilename+" blacklisted, size is "+currentAttLen+" bytes, blacklist minimum is "+minSize+" bytes and contentType (is "+currentAttContentType+") "+ (isRegexp ? "regexp match through " : "exact match through ")+blContentType;
								LOG.debug(msg);
								fReport.addMessage("Attachments", msg);
								toremove.add(nextOne);
								blacklistedFiles.add(nextOne);
							}						
						}
					}
				}
			}
			catch (Exception e)
			{
				// A failure ends this pass, but attachments flagged before it are still removed
				// below.
				LOG.error("Unhandled Exception in filterBlacklistedFiles:filter attachments by global size and mimetype blacklisting", e);
				LOG.info("Failed to blacklist by size: "+e.getLocalizedMessage());
			}			
			
			// atts is rebuilt from l only when something was removed; otherwise it keeps the
			// result of the earlier passes.
			if (!toremove.isEmpty())
			{
				l.removeAll(toremove);			
				atts = new MailUtils.Attachment[l.size()];
				l.toArray(atts);
			}
		}						
		
		/*
		 * MD5 Fingerprint Hash based Icon Blacklisting
		 */
		LOG.debug("Filtering by global hash blacklisting");
		
		if (fAos != null)
		{
			final JEMHBlacklistingEntity [] attBlacklists = fAos.getGlobalBlacklistEntitiesOfType(IJEMHDataTypes.JEMHBlacklistingEntityTypes.fingerprint);
			final List<MailUtils.Attachment> toremove = new ArrayList<MailUtils.Attachment>();		
			
			for (Iterator<MailUtils.Attachment> iterator = l.iterator(); iterator.hasNext();)
			{
				MailUtils.Attachment anAttachment = iterator.next();
				
				byte [] contents = null;
				
				// SVG text is decoded, trimmed and re-encoded, so surrounding whitespace does not
				// change its hash.
				if (anAttachment.getContentType() != null && anAttachment.getContentType().equalsIgnoreCase("image/svg+xml"))
				{
					//remove possible empty lines/newlines etc. 					
					final String str = new String(anAttachment.getContents(), StandardCharsets.UTF_8).trim();						
					contents = str.getBytes();						
				}
				else
				{
					contents = anAttachment.getContents();
				}
				
				//only attempt to determine imagehash if file is smaller than 1MB.
				if (contents != null && (contents.length < MAX_FILESIZE_FOR_MD5HASH))
				{
					final String hash = JEMHasher.generateHash(contents);
					
					// Built-in icon hashes and tagged avatars are checked first; the global
					// fingerprint entries are consulted only when neither matches.
					final boolean internalIconHashMatch = fInternalBlacklistedJiraIcons.containsKey(hash);
					final boolean taggedJiraAvatar = fAvatarHashManager.isTaggedJiraAvatar(new ByteArrayInputStream(contents), anAttachment.getContentType());
					
					if (internalIconHashMatch || taggedJiraAvatar)
					{
						fReport.addMessage("Attachments", "Blacklisted Jira image by "+(internalIconHashMatch ? "hash" : "metadata tag")+": "+anAttachment.getFilename()+" (size="+anAttachment.getContents().length+", contentType="+anAttachment.getContentType()+")");											
						toremove.add(anAttachment);
						blacklistedFiles.add(anAttachment);
					}
					else if (attBlacklists != null)
					{
						for (int blIdx = 0; blIdx < attBlacklists.length; blIdx++)
						{						
							final String aHash = attBlacklists[blIdx].getAttachmentHash();
													
							if (aHash != null)
							{							
								if (hash.equals(aHash))
								{
									String msg = "["+anAttachment.getFilename()+"] Blacklisted by Global Hash entry [id="+attBlacklists[blIdx].getID()+"] : "+attBlacklists[blIdx].getDescription();
									LOG.info(msg);
									fReport.addMessage("Attachments", msg);
									
									// Each hit stamps the entry with the current time in
									// milliseconds as text, raises its seen count and saves it;
									// the break stops at the first matching entry.
									attBlacklists[blIdx].setLastSeen(Long.toString(System.currentTimeMillis()));
									attBlacklists[blIdx].setSeenCount(attBlacklists[blIdx].getSeenCount()+1);
									attBlacklists[blIdx].save();							
									
									toremove.add(anAttachment);
									blacklistedFiles.add(anAttachment);
									break;
								}				
							}						
						}
					}
					//end of compare against known hashes. 
				}
				else
				{
					LOG.debug("Skipping global blacklist hash check on "+(anAttachment.getFilename() != null ? anAttachment.getFilename() : "null")+" as it is bigger than 1MB");
				}
			}
			
			if (!toremove.isEmpty())
			{
				l.removeAll(toremove);			
				atts = new MailUtils.Attachment[l.size()];
				l.toArray(atts);
			}
		}
		
		
		/*
		 * REMOVE PLACEHOLDER TEXT FOR IMAGES VERY EARLY ON WHEN THEY ARE BLACKLISTED.
		 */
		if (commentDto.getCurrentComment() != null)
		{
			// Runs only when there is comment text, and contentIdFilenameMap must then be
			// non-null.
			for (Iterator<MailUtils.Attachment> iterator = blacklistedFiles.iterator(); iterator.hasNext();)
			{
				final MailUtils.Attachment anAttachment = iterator.next();
				final Set<String> contentIdSet = contentIdFilenameMap.keySet();
				
				for (Iterator<String> iterator2 = contentIdSet.iterator(); iterator2.hasNext();)
				{				
					final String aContentId = iterator2.next();
					String fn = contentIdFilenameMap.get(aContentId);
					
					// Matching by filename ties a blacklisted attachment to the content ID of its
					// inline placeholder.
					if (fn.equals(anAttachment.getFilename()))
					{
						LOG.info("Removing inline image placeholder for blacklisted file: "+anAttachment.getFilename());
						// Removes one placeholder per matching content ID; the ID is quoted so it
						// is taken literally, while the digits and any text up to the next '!'
						// match by pattern.
						commentDto.setCurrentComment(commentDto.getCurrentComment().replaceFirst("!%JEMH_IMAGE_PLACEHOLDER_[0-9]*_"+Pattern.quote(aContentId)+"%.*?!", ""));
					}
				}
			}
		}
		
		// If no pass replaced atts, this is the input array exactly as given.
		return atts;
	}
}
