/*
 * Part of the replacement server (stubs/): the older screens' synchronous account calls
 * (services.ChangePasswordApi). They follow the same rules as the current screens' calls
 * (UserEndpoints); only the sign-up's error codes differ: the older form reads 2 as a taken
 * e-mail, 3 as a taken username, 4 as a bad e-mail and 5 as a bad username.
 */
package stub;

import org.json.JSONObject;

final class AccountLegacyEndpoints {

    private AccountLegacyEndpoints() {
    }

    static void register() {
        StubServer.ENDPOINTS.put("userRegister", AccountLegacyEndpoints::signUp);
        StubServer.ENDPOINTS.put("userPasswordChange", UserEndpoints::changePassword);
        StubServer.ENDPOINTS.put("userEmailChange", UserEndpoints::changeEmail);
        StubServer.ENDPOINTS.put("userEmailVerifStatus", UserEndpoints::checkEmail);
    }

    /** 0 signed up, 1 password not valid, 2 e-mail taken, 3 username taken, 4 e-mail not valid, 5 username or birth date not valid */
    private static JSONObject signUp(Request request) throws Exception {
        JSONObject answer = UserEndpoints.signup(request);
        int[] olderCodes = {0, 5, 3, 2, 4, 1};
        return answer.put("error", String.valueOf(olderCodes[answer.getInt("error")]));
    }
}
