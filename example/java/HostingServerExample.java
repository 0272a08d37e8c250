/*
 * Does the hosting server's part, which is not available here: creates and activates the
 * providers, registers the role provider, checks a user's password and runs code as that user.
 */
import com.sap.security.um.provider.neo.local.jakarta.RoleProviderImpl;
import com.sap.security.um.provider.neo.local.jakarta.UserContextServiceImpl;
import com.sap.security.um.provider.neo.local.jakarta.UserProviderImpl;
import com.sap.security.um.service.api.RoleManagementAccessor;
import com.sap.security.um.user.PasswordCheckResult;
import com.sap.security.um.user.ext.UserEx;

/**
 * Arguments: the config folder (server.config.home), a user name and a password.
 */
public class HostingServerExample {

	public static void main(String[] args) throws Exception {
		// Set before any provider class loads, since they read it once, at class load.
		System.setProperty("server.config.home", args[0]);
		UserProviderImpl userProvider = new UserProviderImpl();
		userProvider.activate();
		RoleProviderImpl roleProvider = new RoleProviderImpl();
		roleProvider.activate();
		RoleManagementAccessor.getInstance().setRoleProvider(roleProvider);
		UserContextServiceImpl userContextService = new UserContextServiceImpl();

		// The provider answers null for a right password.
		PasswordCheckResult result = userProvider.checkUserPassword(args[1], args[2].toCharArray());
		System.out.println("Password check for " + args[1] + ": " + (result == null ? "OK" : result));
		if (result == null) {
			userContextService.execute(userProvider.getUser(args[1]), () -> {
				UserEx user = (UserEx) userProvider.getCurrentUser();
				System.out.println("Current user: " + user.getName());
				for (String attribute : user.listAttributes()) {
					System.out.println("  " + attribute + " = " + user.getAttribute(attribute));
				}
				System.out.println("Roles: " + user.getRoles());
				return null;
			});
		}
	}
}
