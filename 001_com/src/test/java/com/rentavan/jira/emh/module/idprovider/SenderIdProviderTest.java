/*
 * Starts a fresh host and an in-memory directory holding one person entry with a main mail address
 * and an alias in otherMailbox. The directory listens on an ephemeral loopback port and is shut
 * down after all the tests. ldapSettings restores the bundled example LDAP XML into a stored
 * configuration aimed at a port, with an optional alias attribute and optional equivalent domains,
 * and returns that configuration's DTO. profileWith wraps such DTOs in a profile adapter that
 * overrides only the LDAP list. provider picks a registered id provider by key. The tests call
 * providers directly or go through user creation.
 */
package com.rentavan.jira.emh.module.idprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.rentavan.jira.emh.StartedHost;
import com.rentavan.jira.emh.api.IJEMHUser;
import com.rentavan.jira.emh.api.LdapDetailsDTO;
import com.rentavan.jira.emh.api.extension.idprovider.IJEMHAlternateIdProvider;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.DefaultConfigAdapter;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.security.SecurityUtils;
import com.rentavan.jira.emh.ui.action.SysOutProgressMonitor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHLDAPConfigEntity;
import com.rentavan.jira.emh.ui.ao.export.LDAPHydrationManager;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.internet.InternetAddress;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Senders: the bundled id providers, as the module factory gives them, map a sender's address to
 * a user: the host's own users by address (and by the equivalent mail domains of the LDAP
 * settings), and a directory's users through the plug-in's LDAP settings, against an in-memory
 * LDAP server on loopback; a sender the directory knows becomes a user where the profile says so.
 */
public class SenderIdProviderTest
{
	/**
	 * Started in startDirectory and shut down in stopDirectory, so the directory lives for the
	 * whole class.
	 */
	private static InMemoryDirectoryServer gDirectory;

	@BeforeClass
	public static void startDirectory() throws Exception
	{
		StartedHost.fresh();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// These bind credentials are the ones ldapSettings encrypts into each stored
		// configuration.
		config.addAdditionalBindCredentials("uid=admin,ou=system", "secret");
		// Port 0 lets the system choose a free port, which the tests read through getListenPort.
		// The null socket factory gives plain, unencrypted LDAP.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("loopback", InetAddress.getLoopbackAddress(), 0, null));
		// A null schema turns off schema checking, so the entries below are accepted as written.
		config.setSchema(null);
		gDirectory = new InMemoryDirectoryServer(config);
		gDirectory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		gDirectory.add("dn: ou=users,dc=example,dc=com", "objectClass: organizationalUnit", "ou: users");
		gDirectory.add("dn: uid=jane,ou=users,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jane", "cn: Jane Doe",
				"givenName: Jane", "sn: Doe", "mail: jane@example.com", "otherMailbox: j.doe@example.com");
		gDirectory.startListening();
	}

	@AfterClass
	public static void stopDirectory()
	{
		// Passing true also closes any open client connections.
		gDirectory.shutDown(true);
	}

	/** The example Apache Directory settings, created as the LDAP screen creates them by example, pointed at the given port. */
	private static LdapDetailsDTO ldapSettings(int port, String aliasAttribute, String equivalentDomains) throws Exception
	{
		IJEMHActiveObjectService aos = StartedHost.component(IJEMHActiveObjectService.class);
		SecurityUtils security = new SecurityUtils(StartedHost.component(JEMHDataService.class));
		String xml = IOUtils.toString(SenderIdProviderTest.class.getClassLoader().getResourceAsStream(
				"com/rentavan/jira/jemh/example-ldap-configs/jemh-example-ldap-apachedirectory.xml"), StandardCharsets.UTF_8);
		JEMHLDAPConfigEntity entity = new LDAPHydrationManager(aos).restoreLDAPFromXml(xml, new SysOutProgressMonitor(),
				security.encryptString("uid=admin,ou=system"), security.encryptString("secret"));
		entity.setHostname("localhost");
		entity.setPort(port);
		// Timeout in milliseconds, which bounds the wait on a directory that does not answer.
		entity.setConnectionTimeout(2000);
		// A null value leaves the setting unset, so lookups go by the main mail attribute only and
		// no other domain counts as equal.
		entity.setProxyAddressesAttr(aliasAttribute);
		entity.setEquivalentMailDomains(equivalentDomains);
		entity.save();
		// The DTO is built from the configuration read back by id, so it reflects what was saved.
		return aos.getLdapDto(aos.getLdapConfigById(entity.getID()));
	}

	private static DefaultConfigAdapter profileWith(LdapDetailsDTO... settings)
	{
		// Copied into an ArrayList, so getLdapConfigs returns a list that can be changed.
		List<LdapDetailsDTO> list = new ArrayList<>(Arrays.asList(settings));
		return new DefaultConfigAdapter()
		{
			@Override
			public List<LdapDetailsDTO> getLdapConfigs()
			{
				return list;
			}
		};
	}

	private static IJEMHAlternateIdProvider provider(String key) throws Exception
	{
		for (IJEMHAlternateIdProvider aProvider : StartedHost.component(JEMHModuleFactory.class).getAlternateIdProviders())
		{
			if (aProvider.getKey().equals(key))
			{
				return aProvider;
			}
		}
		throw new AssertionError("no id provider " + key);
	}

	@Test
	public void aSenderKnownOnlyToTheDirectoryBecomesAUserWithTheDirectoryDetails() throws Exception
	{
		List<LdapDetailsDTO> settings = new ArrayList<>(Arrays.asList(ldapSettings(gDirectory.getListenPort(), null, null)));
		ApplicationUser admin = ComponentAccessor.getUserManager().getUserByName("admin");
		DefaultConfigAdapter profile = new DefaultConfigAdapter()
		{
			@Override
			public List<LdapDetailsDTO> getLdapConfigs()
			{
				return settings;
			}

			@Override
			public boolean isCreateUsers()
			{
				return true;
			}

			@Override
			public String getCreateUsersIDFrom()
			{
				// Together with the alternate id provider below, new users take their details from
				// the LDAP provider rather than from the address alone.
				return "alternate";
			}

			@Override
			public String getAlternateIdProvider()
			{
				return LDAPIdProvider.LDAP_PROVIDER_KEY;
			}

			@Override
			public ApplicationUser getPrivilegedUser()
			{
				return admin;
			}
		};
		EMHMailAndUserUtils users = new EMHMailAndUserUtils(profile, new InboundMailProcessingReport(), null,
				StartedHost.component(IJEMHCacheManager.class), null, new APIAccessor(), null);
		// The address exists only in the directory. The new user is expected to take its name from
		// the entry's uid and its display name from the entry's cn.
		ApplicationUser created = users.createUserFromEmailAddress(new InternetAddress("jane@example.com"));
		assertEquals("jane", created.getName());
		assertEquals("jane@example.com", created.getEmailAddress());
		assertEquals("Jane Doe", ComponentAccessor.getUserManager().getUserByName("jane").getDisplayName());
	}

	@Test
	public void ldapProviderMatchesAnAliasAndSkipsAnUnreachableDirectory() throws Exception
	{
		IJEMHAlternateIdProvider ldap = provider(LDAPIdProvider.LDAP_PROVIDER_KEY);
		// The port was free when probed and its socket has since been closed. This configuration
		// comes first, so the provider must go past it to reach the live one.
		LdapDetailsDTO down = ldapSettings(freePort(), "otherMailbox", null);
		LdapDetailsDTO up = ldapSettings(gDirectory.getListenPort(), "otherMailbox", null);
		// The address is found through the alias attribute, not the main mail attribute.
		IJEMHUser byAlias = ldap.getUserByEmail(profileWith(down, up), "j.doe@example.com");
		assertNotNull(byAlias);
		assertEquals("jane", byAlias.getUserId());
		// An address that no entry holds gives null.
		assertNull(ldap.getUserByEmail(profileWith(up), "nobody@example.com"));
	}

	@Test
	public void defaultProviderMapsAHostUserByAddressAndByAnEquivalentDomain() throws Exception
	{
		IJEMHAlternateIdProvider jira = provider("rentavan-defaultid");
		// A profile with no LDAP settings still maps a host user by exact address.
		assertEquals("fred", jira.getUserByEmail(profileWith(), "fred@example.com").getUserId());
		// Without an equivalent-domain setting, the same local part at another domain matches no
		// one.
		assertNull(jira.getUserByEmail(profileWith(), "fred@example.org"));
		LdapDetailsDTO equivalent = ldapSettings(gDirectory.getListenPort(), null, "example.com");
		// With example.com named as equivalent, the address at example.org resolves to the same
		// host user as the one at example.com.
		assertEquals("fred", jira.getUserByEmail(profileWith(equivalent), "fred@example.org").getUserId());
	}

	/**
	 * Binds port 0 on loopback to get a free port. The socket closes on return, so nothing listens
	 * there afterwards.
	 */
	private static int freePort() throws Exception
	{
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			return socket.getLocalPort();
		}
	}
}
