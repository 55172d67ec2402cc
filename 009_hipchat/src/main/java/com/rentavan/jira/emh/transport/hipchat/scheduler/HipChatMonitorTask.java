/*
 * Polls each configured HipChat room, runs new messages from people as JEMH commands on behalf of
 * the matching JIRA user, and posts each result back to the room. execute pulls its collaborators
 * out of the job data map and calls checkRoom once per stored config. checkRoom reads the room
 * history, filters it by the config's last-checked timestamp, maps each sender to a JIRA user by
 * email, and hands the text to processUserCommand. The timestamp is written back to the config at
 * the end of every room check, and a static timestamp throttles a help broadcast shared by all
 * rooms.
 */
package com.rentavan.jira.emh.transport.hipchat.scheduler;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.scheduling.PluginJob;
import com.rentavan.jira.emh.api.extension.command.CommandHandlingException;
import com.rentavan.jira.emh.api.extension.command.CommandResult;
import com.rentavan.jira.emh.api.extension.command.CommandResult.COLOUR;
import com.rentavan.jira.emh.api.extension.command.ICommandSetManager;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider.TransportContentType;
import com.rentavan.jira.emh.api.extension.transport.TransportException;
import com.rentavan.jira.emh.api.extension.transport.UnsupportedContentTypeException;
import com.rentavan.jira.emh.transport.hipchat.ao.HipChatConfigEntity;
import com.rentavan.jira.emh.transport.hipchat.ao.IHipChatAo;
import com.rentavan.jira.emh.transport.hipchat.client.JEMHHipChatAPI;
import com.rentavan.jira.emh.transport.hipchat.client.JEMHHipChatClientImpl;
import com.rentavan.jira.emh.transport.hipchat.model.History;
import com.rentavan.jira.emh.transport.hipchat.model.Room;
import com.rentavan.jira.emh.transport.hipchat.model.User;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class HipChatMonitorTask implements PluginJob {
	private static final Logger LOG = Logger.getLogger(HipChatMonitorTask.class);
    public static final String AO_KEY = "AO";
    public static final String USER_MANAGER_KEY = "USER_MANAGER";
    public static final String COMMANDSET_MANAGER = "COMMANDSET_MANAGER";

    
    // Just broadcast this every ~30 hours (quieter):
    private static String gBroadcastMessage = "Hi, this is the JEMH HipChat Bot, I'm not very clever yet, I understand some basic commands, try /help for a full list, or for a specific <command> use or /? <command>";
    /**
     * Time in milliseconds of the last help broadcast, zero until the first one is sent; static,
     * so it is shared by every room and every run of the job.
     */
    private static long gAnnouncement = 0;
    
    public static ApplicationUser getUser(final UserManager userManager, final String emailAddress) {
    	ApplicationUser applicationUser = null;
    	Collection<ApplicationUser> users = userManager.getAllApplicationUsers();
    	for (Iterator<ApplicationUser> iterator = users.iterator(); iterator.hasNext();) {
			ApplicationUser aUser = iterator.next();
			if (aUser.getEmailAddress().equalsIgnoreCase(emailAddress)) {
				applicationUser = aUser;
				break;
			}
		}
    	return applicationUser;
    }

    /**
     * Throws a RuntimeException when the store or the command set manager is missing; the user
     * manager is not checked. Rooms are checked one after another, in the order getAllConfigs
     * returns them.
     */
    public void execute(Map<String, Object> jobDataMap) {
        LOG.info("Checking for updates");
        IHipChatAo hipChatAo = (IHipChatAo) jobDataMap.get(AO_KEY);
        UserManager um = (UserManager) jobDataMap.get(USER_MANAGER_KEY);
        ICommandSetManager commandSetManager = (ICommandSetManager) jobDataMap.get(COMMANDSET_MANAGER);
       
        if (hipChatAo == null) {
            throw new RuntimeException("Active Objects not found");
        }
        
        if (commandSetManager == null) {
        	throw new RuntimeException("ICommandSetManager not found");
        }

        HipChatConfigEntity[] configEntity = hipChatAo.getAllConfigs();
        for (int i = 0; i < configEntity.length; i++) {
        	checkRoom(configEntity[i], commandSetManager, um);
        }
    }

	private void checkRoom(HipChatConfigEntity configEntity, 
				ICommandSetManager commandSetManager,
				UserManager um) {
		LOG.info("Checking room: "+configEntity.getRoom());
		// Starts as the time of this check and is saved as the config's last-checked value in the
		// finally block, so the next run only considers messages dated at or after that mark.
		long sinceTimeMillis = System.currentTimeMillis(); // Always set current time as lookup reference to avoid re-playing old commands.
		String baseUrl = configEntity.getBaseUrl();
		String apiKey = configEntity.getApiKey();
		String jemhBotUser = configEntity.getUserName();
		String defaultRoom = configEntity.getRoom();
       
        JEMHHipChatAPI hcApi = new JEMHHipChatClientImpl(baseUrl, apiKey, jemhBotUser, defaultRoom);
        try {
            Room room = hcApi.getRoom(defaultRoom);
            Date since = null;
            String checkDateStr = null;
            String lastRunStr = configEntity.getLastChecked();
            // With no stored value, since stays null and the filter below skips every message. The
            // first check of a config therefore runs no commands and only records the mark.
            if (lastRunStr != null) {
            	long val = Long.valueOf(lastRunStr);
            	since = new Date(val);
            	checkDateStr = since.toGMTString(); 
            	LOG.info("Last checked: )"+checkDateStr);
            }
            
    		Collection<History> history = hcApi.getHistory(room);
       		String messageDateStr = null;
    		for (Iterator<History> iterator = history.iterator(); iterator.hasNext();) {
    			History historyMessage = iterator.next();

    			if (historyMessage != null && since != null && !historyMessage.getDate().before(since)) {
    				
    				if (historyMessage.getFrom()!=null) {
    					
       					messageDateStr = historyMessage.getDate().toGMTString();
       					User fromUser = historyMessage.getFrom();
       					
       					// Messages posted by the bot's own API user are never run as commands, so
       					// its replies do not trigger further commands.
       					boolean isJemhMessage = fromUser.isApiUser() && fromUser.getName().equals(jemhBotUser);
        				if (!isJemhMessage) {
           					LOG.info("Checking message from :"+fromUser.getName()+" @ "+messageDateStr);
           					long fromUserId = fromUser.getUserId();
            				// Fetch the full user record to obtain the email address.
            				fromUser = hcApi.getUser(fromUserId);
            				if (fromUser == null || fromUser.getEmail()==null) {
            					LOG.error("Unable to lookup user #"+fromUserId+", not found, or has no email address (used for JIRA user lookup)");
            					// Can't run commands if we can't find a JIRA user.
            					continue;
            				}
            				// This is now the full user - contains email address.
            				ApplicationUser appUser = getUser(um, fromUser.getEmail());
            				if (appUser == null) {
            					LOG.error("No JIRA user found for the email address of HipChat user #"+fromUserId);
            					continue;
            				}
            				
	  						long msgDateMillis = historyMessage.getDate().getTime();
	  						// Raises the mark only when a message is dated later than this check's
	  						// start time; e.g. with a start of 1000 and a message at 1500, 1500 is
	  						// stored, so the next run ignores messages dated before 1500.
	  						if (msgDateMillis > sinceTimeMillis) {
	  							sinceTimeMillis = msgDateMillis;
	  						}
	  						
	  						processUserCommand(commandSetManager,
	  										   appUser,
	  										   jemhBotUser,
	  										   historyMessage,
	  										   room,
	  										   historyMessage.getMessage());
        				}
        				// Fires only when the bot's own message is the final history entry,
        				// meaning no one has written since it last spoke.
        				if (isJemhMessage && !iterator.hasNext()) {
        					// No more messages after last JEMH message, so let's added an informative message.
        					// We don't want to keep broadcasting this, so do it at most every ~30 hours.
        					long sweepNotify = System.currentTimeMillis();
        					// 108000000 ms is 30 hours (108000000 / 3600000). A zero mark means no
        					// broadcast has been sent yet, so the first qualifying check always
        					// sends.
        					if (gAnnouncement == 0 || System.currentTimeMillis() - gAnnouncement > 108000000) {
        						gAnnouncement = sweepNotify;
                	        	hcApi.sendMessage(room, 
                                	      gBroadcastMessage, 
                                	      TransportContentType.text,
                                	      true,
                                	      COLOUR.gray);        						
        					}
        				}
    				}
    			}
    		}//--for
        } catch (TransportException te) {
        	// The return still runs the finally block, so the mark is saved even when the room
        	// lookup, history fetch or broadcast fails.
        	LOG.error("Failed to lookup room: "+configEntity.getRoom()+": "+te.getLocalizedMessage()+", causedBy: "+(te.getCause() != null ? te.getCause().getLocalizedMessage() : null));
        	te.printStackTrace();
        	return;
        } catch (UnsupportedContentTypeException e) {
			LOG.error("Encoding problem: "+configEntity.getRoom()+": "+e.getLocalizedMessage()+", causedBy: "+(e.getCause() != null ? e.getCause().getLocalizedMessage() : null));
			e.printStackTrace();
        	return;
		} finally {
			LOG.info("Updating 'since' date to "+(new Date(sinceTimeMillis)).toGMTString());
			configEntity.setLastChecked(""+sinceTimeMillis);
			configEntity.save();
		}

	}

	/**
	 * The command argument carries the same message text as text and is used only in the error
	 * replies.
	 */
	private void processUserCommand(ICommandSetManager commandSetManager, ApplicationUser appUser, String jemhBotUser,
			History historyMessage, Room room, String command) {
		String text = historyMessage.getMessage();
		
    	LOG.info(historyMessage.getDate().toString()+ " ["+appUser.getKey()+":"+appUser.getDisplayName()+"/"+appUser.getEmailAddress()+"] "+text);
    	
    	try {
        	//
        	// Invoke the command. 
        	//
        	try {
				// A null result means nothing is posted back to the room.
				CommandResult result = commandSetManager.invokeCommand(appUser, text);
				if (result!=null) {
					room.sendMessage(result.getMessage(), 
							   			 result.getFormat(), 
							   			 true, 
							   			 result.getColour());
				}
        	} catch (TransportException e) {
				// Command failures are reported to the room in red rather than logged. If sending
				// that report fails in turn, the outer handlers below only log it.
				String message = "Eh? Transport problem running command from ["+appUser.getKey()+":"+appUser.getDisplayName()+"], command was ["+command+"], errorText="+e.getLocalizedMessage();
	        	room.sendMessage(message, 
						 		 TransportContentType.text, 
						 		 true, 
						 		 COLOUR.red);
    		} catch (CommandHandlingException e) {
    			String message = "Eh? Comand Handling problem running command from ["+appUser.getKey()+":"+appUser.getDisplayName()+"], command was ["+command+"], errorText="+e.getLocalizedMessage();
    			room.sendMessage(message, 
						 		 TransportContentType.text, 
						 		 true, 
						 		 COLOUR.red);
    		}
		} catch (UnsupportedContentTypeException ucte) {
			LOG.error("Unsupported content type: "+ucte.getLocalizedMessage());
		} catch (TransportException te) {
			LOG.error("TransportException sending command response ["+command+"] "+te.getLocalizedMessage());
		}    	
	}
}
