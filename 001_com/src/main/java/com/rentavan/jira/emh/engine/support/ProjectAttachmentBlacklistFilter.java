package com.rentavan.jira.emh.engine.support;

import com.atlassian.jira.project.Project;
import com.atlassian.mail.MailUtils.Attachment;
import com.rentavan.jira.emh.api.IJEMHDataTypes.JEMHBlacklistingEntityTypes;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.engine.CommentDto;
import com.rentavan.jira.emh.engine.JEMHasher;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHBlacklistingEntity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

/**
 * Filters the List of MailUtils.Attachment based on Project configuration options
 * 
 * - global or project attachments blacklisting by content size below which
 * attachments are ignored outright.
 * - global or project attachments blacklisting by hash of attachments rejected
 * - global or project attachments blacklisting by content type (together with size).
 * 
 */
public class ProjectAttachmentBlacklistFilter
{
	/**
	 * The class javadoc already covers the purpose; nothing more is needed on the logger line.
	 */
	private static final Logger LOG = Logger.getLogger(ProjectAttachmentBlacklistFilter.class);
	private IJEMHActiveObjectService fAos = null;
	private IJEMHInboundReport fReport;
	
	/**
	 * Basic Constructor
	 * 
	 * @param aos AO service to access the DB
	 * @param report Report Container to log statuses into
	 */
	public ProjectAttachmentBlacklistFilter(IJEMHActiveObjectService aos,
			IJEMHInboundReport report)
	{
		this.fAos = aos;
		this.fReport = report;
	}
	
	/**
	 * Filters the List of MailUtils.Attachment based on Project configuration options
	 * 
	 * - global or project attachments blacklisting by content size below which
	 * attachments are ignored outright.
	 * - global or project attachments blacklisting by hash of attachments rejected
	 * - global or project attachments blacklisting by content type (together with size).
	 * 
	 * @param p Project to check the mappings against
	 * @param commentDto Comment body to remove inline images from, if any exist
	 * @param attsIn array of attachments to filter
	 * @param embeddedImageFilenames embedded image filenames
	 * @return array of filtered attachments, or null if all were removed
	 */
	public Attachment[] filter(Project p,
			CommentDto commentDto,
			Attachment[] attsIn,
			Collection<String> embeddedImageFilenames)
	{
		// With no attachments or no AO service, the input array is returned unchanged, which may
		// itself be null or empty.
		Attachment[] attsOut = attsIn;
		if (attsIn != null && attsIn.length > 0)
		{
			LOG.debug("Filtering attachments by Project [" + p.getKey() + "] size/contentType/hash blacklisting");
			if (this.fAos != null)
			{
				boolean hasBlacklistHash = false;
				boolean hasBlacklistSize = false;
				// see if there are blacklisting by fingerprint or size entries
				JEMHBlacklistingEntity[] attBlacklists = this.fAos.getGlobalOrProjectBlacklists(p);
				// This pass only records which rule kinds exist, so each later per-attachment pass
				// can be skipped when no rule of its kind is present.
				for (int i = 0; i < attBlacklists.length; i++)
				{
					JEMHBlacklistingEntity item = attBlacklists[i];
					
					String blType = item.getBlacklistType();
					if (blType != null && blType.length() > 0)
					{
						// A non-empty type must be a JEMHBlacklistingEntityTypes constant name;
						// valueOf throws IllegalArgumentException for any other text.
						if (JEMHBlacklistingEntityTypes.valueOf(blType) == JEMHBlacklistingEntityTypes.fingerprint)
						{
							hasBlacklistHash = true;
						}
						else if (JEMHBlacklistingEntityTypes.valueOf(blType) == JEMHBlacklistingEntityTypes.size)
						{
							hasBlacklistSize = true;
						}
						
						// Stops once both kinds are seen, so entries with an empty type further
						// along the array are not reported.
						if (hasBlacklistHash && hasBlacklistSize)
						{
							break;
						}
					} else {
						// Entries with a null or empty type are only reported; they take part in
						// no size or hash matching.
						StringBuilder sb = new StringBuilder();
						
						// Add all the details which help differentiate one
						// blacklist entry and find it in the UI.
						sb.append("Blacklist item [id=" + item.getID());
						if(item.getProject() != null) {
							sb.append(", project=" + item.getProject());
						}
						else {
							sb.append(", project=n/a (global)");
						}
						if(item.getSubjectRegexp() != null) {
							sb.append(", subject=" + item.getSubjectRegexp());
						}
						if(item.getContentType() != null) {
							sb.append(", contentType=" + item.getContentType());
						}
						if(item.getSize() > 0) {
							sb.append(", minSize=" + item.getSize());
						}
						if(item.getAttachmentHash() != null) {
							sb.append(", hash=" + item.getAttachmentHash());
						}
						if(item.getLastSeen() != null) {
							sb.append(", seenCount=" + item.getSeenCount());
						}

						String msg = "BlacklistItem found with an empty BlacklistType and wont be used: " + sb.toString();
						
						LOG.error(msg);
						this.fReport.addMessage("Exception", msg, null);
					}
				}
				
				List<Attachment> toremove = new ArrayList<Attachment>();
				// iterate through the attachments to see if any of them can be blacklisted
				// and removed from the inbound attachments list.
				for (int attIdx = 0; attIdx < attsIn.length; attIdx++)
				{
					Attachment anAttachment = attsIn[attIdx];
					byte[] contents = null;
					
					/* svg content is trimmed before its bytes are used
					 * for generation of the checksum
					 */
					if (anAttachment.getContentType()!= null &&
							anAttachment.getContentType().equalsIgnoreCase("image/svg+xml"))
					{
						// For SVG, the bytes hashed are the UTF-8 text with surrounding whitespace
						// trimmed, so files differing only in that padding give the same hash.
						String str = new String( anAttachment.getContents(),
								StandardCharsets.UTF_8).trim();
						contents = str.getBytes();
					}
					else
					{
						contents= anAttachment.getContents();
					}
					
					if (hasBlacklistSize)
					{
						for (int blIdx = 0; blIdx < attBlacklists.length; blIdx++)
						{
							if (JEMHBlacklistingEntityTypes.size.name().equals(attBlacklists[blIdx].getBlacklistType()))
							{
								// Size rules compare the raw attachment length, not the trimmed
								// SVG bytes.
								int currentAttLen = anAttachment.getContents().length;
								String currentAttContentType = anAttachment.getContentType();
								// A rule applies only strictly below this threshold: with 1024, a
								// 1023-byte attachment is a candidate and a 1024-byte one is kept.
								int minSize = attBlacklists[blIdx].getIgnoreBelowSize();
								String blContentType = attBlacklists[blIdx].getContentType();
								// its size less than the ignore threshold?
								if (currentAttLen < minSize)
								{
									boolean remove = false;
									if (blContentType == null)
									{
										// there is no content type specified - size alone decides
										String msg = "[" + anAttachment.getFilename() + "] Blacklisted Project [key=" + p.getKey() + "] by size [actaulSize=" + currentAttLen + ", contentType=" + currentAttContentType + "] through Rule [id=" + attBlacklists[blIdx].getID() + ", minsize=" + minSize + "]";
										LOG.debug(msg);
										this.fReport.addMessage("Attachments", msg);
										remove = true;
									}
									else
									{
										// its valid content type name
										// but is it also a regexp?
										boolean isRegexp = false;
										// Any text that compiles counts as a regexp, so a plain
										// value such as image/png is tried both as text and as a
										// pattern.
										try
										{
											Pattern.compile(blContentType);
											isRegexp = true;
										}
										catch(PatternSyntaxException pse)
										{
											LOG.debug(blContentType + " is not a valid regexp, using as static text: " + pse.getLocalizedMessage(), pse);
										}
										 
										// EXACT match or a regexp match?
										boolean exactMatch = blContentType.equalsIgnoreCase(currentAttContentType);
										// matches() must cover the whole content type and is
										// case-sensitive, unlike the exact comparison; image/.*
										// matches image/png but not IMAGE/PNG.
										boolean regexpMatch = exactMatch || (isRegexp && currentAttContentType != null && currentAttContentType.matches(blContentType));
										if(exactMatch || regexpMatch)
										{
											// its a content type match AND expected size match
											String msg = "[" + anAttachment.getFilename() + "] Blacklisted Project [key=" + p.getKey() + "] by size and contentType [actualSize=" + currentAttLen + ", contentType=" + currentAttContentType + "] through Rule [id=" + attBlacklists[blIdx].getID() + ", minsize=" + minSize + ", contentType=" + blContentType + "]";
											LOG.debug(msg);
											this.fReport.addMessage("Attachments", msg);
											remove = true;
										}
									}
									
									if (remove)
									{
										// Several matching size rules can add the same attachment
										// more than once; the rebuild below only tests membership,
										// so duplicates do not matter.
										toremove.add(anAttachment);
										removeImageFromMarkup(commentDto, embeddedImageFilenames, anAttachment);
									}
								}
							}
						}
					}
					
					// attachments of 1MB or more are not hashed
					if (hasBlacklistHash && contents.length < 1024 * 1024)
					{
						// Reached only for contents under 1048576 bytes (1024 * 1024), measured
						// after SVG trimming.
						String hash = JEMHasher.generateHash(contents);
						for (int blIdx = 0; blIdx < attBlacklists.length; blIdx++)
						{
							String blType = attBlacklists[blIdx].getBlacklistType();
							if (blType != null && blType.equals(JEMHBlacklistingEntityTypes.fingerprint.name()))
							{
								// it is blacklisting by hash
								String aHash = attBlacklists[blIdx].getAttachmentHash();
								
								if(aHash != null &&
										hash.equals(aHash))
								{
									// blacklist match - ignore the attachment
									String msg = "[" + anAttachment.getFilename() + "] Blacklisted in Project [key=" + p.getKey() + "], by hashId=" + attBlacklists[blIdx].getID() +
											", contentType=" + attBlacklists[blIdx].getContentType() +
											", size=" + attBlacklists[blIdx].getSize() + " bytes] : " + attBlacklists[blIdx].getDescription();
									LOG.info(msg);
									this.fReport.addMessage("Attachments", msg);
									
									// Each hit stamps the rule's last-seen time, increments its
									// seen count and persists both at once with save().
									attBlacklists[blIdx].setLastSeen(Long.toString(System.currentTimeMillis()));
									attBlacklists[blIdx].setSeenCount(attBlacklists[blIdx].getSeenCount() + 1);
									attBlacklists[blIdx].save();
									
									toremove.add(anAttachment);
									
									removeImageFromMarkup(commentDto, embeddedImageFilenames, anAttachment);
									// At most one fingerprint rule is counted per attachment; an
									// attachment already removed by size is still hashed and
									// counted here.
									break;
								}
							}
						}
					}
					else
					{
						LOG.debug("Skipping project [" + p.getKey() + "] blacklist hash check on " + (anAttachment.getFilename() != null ? anAttachment.getFilename() : "null") + " as it is bigger than 1MB");
					}
				}
				
				if (!toremove.isEmpty())
				{
					// The rebuild keeps the surviving attachments in their original order.
					List<Attachment> tmp = new ArrayList<Attachment>();
					for (Attachment anAtt : attsIn)
					{
						if (!toremove.contains(anAtt))
						{
							tmp.add(anAtt);
						}
					}
					
					if (!tmp.isEmpty())
					{
						attsOut = new Attachment[tmp.size()];
						tmp.toArray(attsOut);
					}
					else
					{
						// Null, not an empty array, signals that every attachment was removed.
						attsOut = null;
					}
				}
			}
		}
		return attsOut;
	}

	/**
	 * Drops the first !filename! wiki image reference from the current comment when the removed
	 * attachment is listed as embedded. commentDto itself must not be null.
	 */
	private void removeImageFromMarkup(CommentDto commentDto, Collection<String> embeddedImageFilenames, Attachment anAttachment)
	{
		if (commentDto.getCurrentComment() != null && embeddedImageFilenames != null)
		{
			// try to remove any inline image references from the comment wiki markup for the ignored image
			for (String aFilename : embeddedImageFilenames)
			{
				String filename = anAttachment.getFilename();
				// Filename comparison is exact and case-sensitive.
				if (aFilename.equals(filename))
				{
					LOG.debug("Removing inline image wiki markup for blacklisted file: " + filename);
					
					// Quoting makes characters such as dots in the filename literal; logo.png
					// gives a pattern for the text !logo.png!.
					String regex = Pattern.quote("!" + filename + "!");
					// only the first occurrence is removed
					commentDto.setCurrentComment(commentDto.getCurrentComment().replaceFirst(regex, ""));
					break;
				}
			}
		}
	}
}
