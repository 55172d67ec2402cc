/*
 * Runs the plugin's LDAP configuration and lookup code against an in-memory UnboundID directory on
 * a loopback port chosen at start. The class setup seeds a base entry, two users and a group whose
 * members are those users, makes searches require a bind, and signs in as admin. Each test saves a
 * configuration through the form's private save step and reads it back by name. query and
 * LDAPLookupUtil then run lookups against the saved id. The directory is shared by all tests and
 * shut down after the last, so a test that adds an entry deletes it again.
 */
package com.rentavan.jira.emh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rentavan.jira.emh.api.LDAPUser;
import com.rentavan.jira.emh.api.integration.beans.LDAPQueryResult;
import com.rentavan.jira.emh.api.integration.beans.LDAPQueryResultList;
import com.rentavan.jira.emh.net.ldap.LDAPLookupUtil;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.action.JEMHLdapConf;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHLDAPConfigEntity;
import com.rentavan.jira.emh.ui.ao.bean.UILDAPConfigBean;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.OperationType;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.http.HttpRequest;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LDAP: a configuration saved as the LDAP configuration form saves it once the licence check has
 * passed, then a lookup as LDAPResource runs it behind its check, against an in-memory directory
 * on loopback that only answers a bound reader.
 */
public class LdapRestTest
{
	/**
	 * Root of every entry, and the search base saved in each configuration.
	 */
	private static final String BASE = "dc=example,dc=com";

	private static InMemoryDirectoryServer gDirectory;

	@BeforeClass
	public static void startDirectory() throws Exception
	{
		StartedHost.fresh();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		// The one bind account of the directory; save stores its DN and password, so lookups
		// succeed only through a saved configuration.
		config.addAdditionalBindCredentials("cn=reader," + BASE, "secret");
		// Anonymous searches are refused, so a lookup proves that the configuration's credentials
		// were used.
		config.setAuthenticationRequiredOperationTypes(OperationType.SEARCH);
		// Port 0 lets the system pick a free port; save reads the port actually bound through
		// getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("loopback", InetAddress.getLoopbackAddress(), 0, null));
		// With no schema the server checks no entry, so object classes such as user and group and
		// attributes like distinguishedName can be added freely.
		config.setSchema(null);
		gDirectory = new InMemoryDirectoryServer(config);
		gDirectory.add("dn: " + BASE, "objectClass: domain", "dc: example");
		for (String name : new String[] {"jane", "joe"})
		{
			String dn = "cn=" + name + "," + BASE;
			// distinguishedName is stored as a plain attribute, since the lookups ask for it by
			// name among the returned attributes.
			gDirectory.add("dn: " + dn, "objectClass: user", "distinguishedName: " + dn, "cn: " + name, "givenName: " + name,
					"sn: Example", "mail: " + name + "@example.com");
		}
		// The member values are the two users' DNs, which the group expansion follows to build the
		// group's sub-results.
		gDirectory.add("dn: cn=team," + BASE, "objectClass: group", "distinguishedName: cn=team," + BASE, "cn: team",
				"mail: team@example.com", "member: cn=jane," + BASE, "member: cn=joe," + BASE);
		// Listening starts only after seeding, so no lookup can see a partly filled directory.
		gDirectory.startListening();
		ConfigFixture.signIn("admin");
	}

	@AfterClass
	public static void stopDirectory()
	{
		// true also closes open connections, so the listener port is released.
		gDirectory.shutDown(true);
	}

	/** Saves a configuration as JEMHLdapConf!update does once its licence check has passed (its updateLdapConfig). */
	private static JEMHLDAPConfigEntity save(String name, Consumer<JEMHLdapConf> fill) throws Exception
	{
		// Every field a working lookup needs is set here first; fill then overrides any of them
		// for a single test.
		JEMHLdapConf form = StartedHost.get().createModule(JEMHLdapConf.class);
		form.setLdapConfigName(name);
		form.setHostname(InetAddress.getLoopbackAddress().getHostAddress());
		form.setPort(gDirectory.getListenPort());
		form.setUsername("cn=reader," + BASE);
		form.setPassword("secret");
		form.setBaseDN(BASE);
		form.setUsernameAttr("cn");
		form.setUserFirstNameAttr("givenName");
		form.setUserLastNameAttr("sn");
		form.setUserDisplayNameAttr("cn");
		form.setUserEmailAttr("mail");
		form.setTestLookupUsername("jane");
		form.setSearchTimeout(5000);
		form.setConnectionTimeout(5000);
		fill.accept(form);
		// updateLdapConfig is private, so reflection calls it directly and the form's licence
		// check, which this unlicensed host would fail, is not run.
		Method update = JEMHLdapConf.class.getDeclaredMethod("updateLdapConfig");
		update.setAccessible(true);
		update.invoke(form);
		// The saved entity is found by its name among all configurations, so each test saves under
		// its own name; get throws if nothing was saved.
		return Arrays.stream(StartedHost.component(IJEMHActiveObjectService.class).getAllLdapConfigs())
				.filter(saved -> name.equals(saved.getLdapConfigName())).findFirst().get();
	}

	/** The lookup of LDAPResource.queryLdap once its check has passed, with the attributes it always asks for. */
	private static LDAPQueryResultList query(int configId, String filter) throws Exception
	{
		IJEMHActiveObjectService aos = StartedHost.component(IJEMHActiveObjectService.class);
		// getLdapDto turns the stored entity into the lookup's settings; member is the one
		// attribute expanded into sub-results, and 10 caps the results as the REST request's
		// maxResults does.
		return new LDAPLookupUtil(aos.getLdapDto(aos.getLdapConfigById(configId)), StartedHost.component(JEMHDataService.class))
				.runGroupExpansionQuery(filter, new String[] {"cn", "distinguishedName", "objectClass", "mail", "member"},
						new String[] {"member"}, 10);
	}

	@Test
	public void savedConfigurationLooksUpAGroupAndItsMembers() throws Exception
	{
		JEMHLDAPConfigEntity saved = save("Test directory", form -> {
		});
		assertEquals("Test directory", saved.getLdapConfigName());
		// The password is not stored as it was typed.
		assertNotEquals("secret", saved.getPassword());

		// The group is matched by its mail value; its sub-results follow its member values, the
		// first member then the second.
		LDAPQueryResultList found = query(saved.getID(), "(mail=team@example.com)");
		assertEquals("", found.getError());
		assertEquals(1, found.getResults().size());
		LDAPQueryResult team = found.getResults().get(0);
		assertArrayEquals(new String[] {"team@example.com"}, team.getValues().get("mail"));
		assertEquals(2, team.getSubResults().size());
		assertArrayEquals(new String[] {"jane@example.com"}, team.getSubResults().get(0).getValues().get("mail"));
		assertArrayEquals(new String[] {"joe@example.com"}, team.getSubResults().get(1).getValues().get("mail"));
		// A filter that matches no entry gives an empty result list rather than an error.
		assertTrue(query(saved.getID(), "(mail=nobody@example.com)").getResults().isEmpty());
		// the form's check of a stored configuration looks its test user up
		assertTrue(StartedHost.get().createModule(JEMHLdapConf.class).isLdapConfigurationValid(new UILDAPConfigBean(saved)));
	}

	@Test
	public void lookupMistakesAnswerWithTheCodesOwnError() throws Exception
	{
		JEMHLdapConf form = StartedHost.get().createModule(JEMHLdapConf.class);
		// The configuration saves, but its test lookup user is absent from the directory, so the
		// form's validity check fails.
		UILDAPConfigBean unknownUser = new UILDAPConfigBean(save("Unknown test user", f -> f.setTestLookupUsername("nobody")));
		assertFalse(form.isLdapConfigurationValid(unknownUser));
		// Validation errors are kept as one map per configuration; the first holds the message
		// under the key Exception.
		assertEquals(Map.of("Exception", "Test ldap user (nobody) not found."),
				form.getLdapValidationErrors().values().iterator().next());
		// an unknown configuration: LDAPResource answers a server error
		assertNull(StartedHost.component(IJEMHActiveObjectService.class).getLdapConfigById(999));
	}

	@Test
	public void additionalParamsWithABlankLineAndAValueHoldingEqualsSigns() throws Exception
	{
		// Extra connection parameters are given one name=value per line; the lookup still
		// succeeds, so the blank line is skipped and only the first equals sign splits a line
		// whose value holds more of them.
		JEMHLDAPConfigEntity saved = save("Additional params", form -> form.setAdditionalParams(
				"java.naming.security.principal=cn=reader," + BASE + "\n\njava.naming.referral=ignore"));
		LDAPQueryResultList found = query(saved.getID(), "(mail=jane@example.com)");
		assertEquals("", found.getError());
		assertEquals(1, found.getResults().size());
	}

	@Test
	public void aUserIsFoundByTheAddressInTheSecondOfTwoProxyAttributes() throws Exception
	{
		String dn = "cn=sam," + BASE;
		// Added for this test only and deleted in finally, so the other tests see the directory
		// unchanged; the alias sits behind an smtp: prefix in otherMailbox.
		gDirectory.add("dn: " + dn, "objectClass: user", "cn: sam", "givenName: sam", "sn: Example", "mail: sam@example.com",
				"otherMailbox: smtp:sam.alias@example.com");
		try
		{
			// proxyAddresses, absent from the entry, comes first and otherMailbox second, after a
			// comma and a space, so the lookup has to reach the second name.
			JEMHLDAPConfigEntity saved = save("Proxy attributes", form -> form.setProxyAddressesAttr("proxyAddresses, otherMailbox"));
			IJEMHActiveObjectService aos = StartedHost.component(IJEMHActiveObjectService.class);
			// as LDAPIdProvider.getUserByEmail looks the sender up in each configuration
			LDAPUser user = new LDAPLookupUtil(aos.getLdapDto(aos.getLdapConfigById(saved.getID())), StartedHost.component(JEMHDataService.class))
					.getUserDetailsByEmailAddress("sam.alias@example.com", null);
			// The alias leads to the entry, and the user's address comes from its mail attribute,
			// not from the alias.
			assertEquals("sam@example.com", user.getEmail());
		}
		finally
		{
			gDirectory.delete(dn);
		}
	}

	@Test
	public void unlicensedTheResourceRefusesTheLookup() throws Exception
	{
		// The REST resource runs its own licence check before the lookup, so even admin with a
		// well-formed form body gets 401 on this unlicensed host.
		assertEquals(401, StartedHost.send(StartedHost.request("/rest/jemh/1.0/ldap/query", "admin")
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("ldapFilterConfig=1&ldapFilter=(mail%3Dteam%40example.com)&maxResults=10")))
				.statusCode());
	}
}
