/*
 * Runs the user and role providers over two temporary JSON files that are rewritten before each
 * test. The users are alice, with three roles and an email attribute, and bob, with no roles. The
 * groups are EVERYONE and Admins. The role provider is registered in the process-wide accessor so
 * users can resolve their roles. Tests that bind a session accessor to the thread rely on tearDown
 * to unbind it.
 */
package com.sap.security.um.provider.neo.local.jakarta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonSyntaxException;
import com.sap.core.jpaas.security.utils.FileUtils;
import com.sap.security.um.provider.neo.local.user.persistence.jakarta.PersistenceUserImpl;
import com.sap.security.um.provider.neo.local.user.persistence.jakarta.UserPersistenceManager;
import com.sap.security.um.service.api.RoleManagementAccessor;
import com.sap.security.um.service.api.UserSessionAccessor;
import com.sap.security.um.user.PasswordCheckResult;
import com.sap.security.um.user.PersistenceException;
import com.sap.security.um.user.User;
import com.sap.security.um.user.UserProvider.CaseSensitive;
import com.sap.security.um.user.UserProvider.SearchOperator;
import com.sap.security.um.user.modify.ModifiableUserEx;
import com.sap.security.um.user.modify.UnsupportedUserNameException;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The user store's jobs, with the providers joined over temporary files as the server joins them.
 */
class LocalUserStoreTest {

	/** printf %s 'secret' | sha256sum */
	private static final String SECRET_HASH = "2bb1b87d13acad6621975845e70f331de99e587ba9d7a8235e210fccde5a0411";

	/**
	 * Both stored users carry the hash of this password, so it is the right password for alice and
	 * for bob.
	 */
	private static final char[] SECRET = "secret".toCharArray();

	@TempDir
	File dir;

	private File usersFile;

	private UserProviderImpl provider;

	private RoleProviderImpl roleProvider;

	@BeforeEach
	void setUp() {
		usersFile = new File(dir, "neousers.json");
		File groupsFile = new File(dir, "neogroups.json");
		FileUtils.writeFile(usersFile, "{\"Users\": ["
				+ "{\"UID\": \"alice\", \"Password\": \"" + SECRET_HASH + "\", \"Roles\": [\"Read\", \"Write\", \"EVERYONE\"],"
				+ " \"Attributes\": [{\"attributeName\": \"email\", \"attributeValue\": \"Alice@example.com\"}]},"
				+ "{\"UID\": \"bob\", \"Password\": \"" + SECRET_HASH + "\", \"Roles\": []}]}");
		FileUtils.writeFile(groupsFile, "{\"Groups\": [{\"UID\": \"EVERYONE\", \"Roles\": [\"Guest\", \"everyone\"]},"
				+ " {\"UID\": \"Admins\", \"Roles\": [\"Admin\"]}]}");
		provider = new UserProviderImpl(usersFile);
		roleProvider = new RoleProviderImpl(usersFile, groupsFile);
		// The accessor is static and shared, so each test re-registers the provider built over its
		// own fresh files.
		RoleManagementAccessor.getInstance().setRoleProvider(roleProvider);
	}

	@AfterEach
	void tearDown() {
		// The accessor is thread-local; without removal, a user bound in one test could still be
		// bound in a later test on the same thread.
		UserSessionAccessor.removeSessionAccessor();
	}

	@Test
	void checkUserPassword() throws Exception {
		UserSessionAccessor.initializeAccessor("alice");
		// A right password yields null rather than PWD_OK. It also caches alice in the bound
		// accessor, which is why getCurrentUser then finds her.
		assertNull(provider.checkUserPassword("alice", SECRET));
		assertEquals("alice", provider.getCurrentUser().getName());
		assertEquals(PasswordCheckResult.PWD_WRONG, provider.checkUserPassword("alice", "wrong".toCharArray()));
		// An unknown user gets the same PWD_WRONG as a bad password.
		assertEquals(PasswordCheckResult.PWD_WRONG, provider.checkUserPassword("nobody", SECRET));
	}

	@Test
	void getUser() throws Exception {
		// Lookup ignores case, but the name comes back in its stored spelling.
		User user = provider.getUser("ALICE");
		assertEquals("alice", user.getName());
		assertEquals("Alice@example.com", user.getAttribute("email"));
		assertEquals("bob", provider.getUser("bob").getName());
		assertNull(provider.getUser("nobody"));
	}

	@Test
	void createUser() throws Exception {
		// Leading or trailing spaces, an embedded newline and null are all rejected.
		for (String name : new String[] { " carol", "carol ", "ca\nrol", null }) {
			assertThrows(UnsupportedUserNameException.class, () -> provider.createUser(name));
		}
		// Creating an existing name in another case returns the stored user instead of failing.
		assertEquals("alice", provider.createUser("Alice").getName());
		User carol = provider.createUser("carol");
		assertEquals("carol", carol.getName());
		// A new user has no password, so checks report PWD_DISABLED. The user is not stored until
		// persisted.
		assertEquals(PasswordCheckResult.PWD_DISABLED, carol.checkPassword(SECRET));
		assertNull(provider.getUser("carol"));
	}

	@Test
	void persistUser() throws Exception {
		ModifiableUserEx alice = (ModifiableUserEx) provider.getModifiableUser("alice");
		alice.setAttribute("city", "Sofia");
		// A null value array and a null value both leave the attribute out, so after saving, city
		// is the only attribute. The roles are kept as stored.
		alice.setAttributeValues("email", null);
		alice.setAttribute("phone", null);
		provider.persistUser(alice);
		PersistenceUserImpl stored = new UserPersistenceManager(usersFile).getUser("alice");
		assertEquals("Sofia", stored.getAttribute("city"));
		assertEquals(Set.of("city"), stored.listAttributes());
		assertEquals(Set.of("Read", "Write", "EVERYONE"), stored.getRoles());

		assertThrows(PersistenceException.class, () -> provider.persistUser(provider.createUser("carol")));
	}

	@Test
	void deleteUser() throws Exception {
		UserSessionAccessor.initializeAccessor("alice");
		provider.checkUserPassword("alice", SECRET);
		// Deleting with a different case removes alice from the session cache, from this provider
		// and from the file, which a fresh provider confirms.
		provider.deleteUser("ALICE");
		assertNull(UserSessionAccessor.getSessionAccessor().getUser("alice"));
		assertNull(provider.getUser("alice"));
		assertNull(new UserProviderImpl(usersFile).getUser("alice"));
	}

	@Test
	void searchUser() {
		assertEquals(Set.of("alice"), provider.searchUser("email", "alice@example.com", SearchOperator.EQUALS, CaseSensitive.NO));
		assertEquals(Set.of("alice"), provider.searchUser("email", "Alice@example.com", SearchOperator.EQUALS, CaseSensitive.YES));
		// A case-sensitive search with no match gives null, not an empty set.
		assertNull(provider.searchUser("email", "alice@example.com", SearchOperator.EQUALS, CaseSensitive.YES));
	}

	@Test
	void executeAsUser() throws Exception {
		UserContextServiceImpl service = new UserContextServiceImpl();
		User bob = provider.getUser("bob");
		assertSame(bob, service.execute(bob, provider::getCurrentUser));
		// Running by name binds only the name, so the callable checks the password first to cache
		// alice for getCurrentUser.
		assertEquals("alice", service.execute("alice", () -> {
			provider.checkUserPassword("alice", SECRET);
			return provider.getCurrentUser().getName();
		}));
		assertNull(provider.getCurrentUser());
		// A checked exception thrown by the callable comes out wrapped in a RuntimeException with
		// the original as its cause.
		RuntimeException exc = assertThrows(RuntimeException.class, () -> service.execute("alice", () -> {
			throw new IOException("failed");
		}));
		assertInstanceOf(IOException.class, exc.getCause());
	}

	@Test
	void roleProviderGetRoles() throws Exception {
		UserImpl alice = (UserImpl) provider.getUser("alice");
		alice.setGroups(Set.of("Admins"));
		// Read and Write come from alice's own roles and Admin from the Admins group set just
		// before. Guest and Everyone also appear, while EVERYONE itself does not.
		assertEquals(Set.of("Read", "Write", "Guest", "Admin", "Everyone"), roleProvider.getRoles(alice));
	}

	@Test
	void userRoles() throws Exception {
		UserImpl alice = (UserImpl) provider.getUser("alice");
		alice.removeRole("Write");
		assertFalse(alice.hasRole("Write"));
		assertTrue(alice.hasRole("Read"));
		alice.assignRole("Audit");
		// Without groups, Admin is absent, yet Guest and Everyone still appear beside the edited
		// own roles.
		assertEquals(Set.of("Read", "Audit", "Guest", "Everyone"), alice.getRoles());
	}

	@Test
	void reload() throws Exception {
		assertEquals("alice", provider.getUser("alice").getName());
		FileUtils.writeFile(usersFile, "{\"Users\": [{\"UID\": \"dave\", \"Password\": \"" + SECRET_HASH + "\", \"Attributes\": []}]}");
		// Moving the timestamp forward marks the file as changed, so the next lookup rereads it
		// and sees only dave.
		usersFile.setLastModified(usersFile.lastModified() + 60000);
		assertNull(provider.getUser("alice"));
		assertEquals("dave", provider.getUser("dave").getName());

		FileUtils.writeFile(usersFile, "{\"Users\": [");
		// A fresh provider reading truncated JSON finds no user rather than throwing.
		assertNull(new UserProviderImpl(usersFile).getUser("dave"));
	}

	@Test
	void parseJSONText() {
		// Blank text yields an empty result, while null and the literal null are rejected with
		// different exceptions.
		assertEquals(0, JsonUtils.getInstance().parseJSONText("  ").size());
		assertThrows(InvalidParameterException.class, () -> JsonUtils.getInstance().parseJSONText(null));
		assertThrows(JsonSyntaxException.class, () -> JsonUtils.getInstance().parseJSONText("null"));
	}
}
