/*
 * Servlet that signs a user in, accepting GET and POST alike and always answering with a JSON
 * Response. doProcess validates the form, loads the user by email and compares the MD5 hex of the
 * entered password with the stored value. The stored value is base64-decoded first when it is
 * base64. A stored plain-text password that matches is re-encoded on the spot. Unverified accounts
 * get a fresh verification link instead of a session. Verified ones are logged in through
 * SignupInitManager and may get a remember-me cookie.
 */
package com.renvalor.servlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.lang.util.ContentProvider;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SignupInitManager;
import com.renvalor.util.SignupUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextBuilder;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SignInServletInternal extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(SignInServletInternal.class);

    /**
     * Exceptions that escape doProcess, such as getWriter failing before the JSON try block
     * starts, are only logged, and no JSON body is written.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            this.doProcess(request, response);
        } catch (Exception e) {
            s_logger.error("Failed to signin - " + ExceptionUtil.getDetails(e));
        }
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        try {
            this.doProcess(request, response);
        } catch (Exception e) {
            s_logger.error("Failed to signin - " + ExceptionUtil.getDetails(e));
        }
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Response res = new Response();
        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        // This pattern formats any Date values inside the Response.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();
        try {
            // Creates the session if it is absent, before any login state is stored.
            request.getSession(Boolean.TRUE);
            String email = request.getParameter("emailId");
            String password = request.getParameter("password");
            // Only the exact lowercase string "true" turns remember-me on.
            boolean rememberMe = "true".equals(request.getParameter("rememberMe"));
            App app = App.getApp(request);
            // The page name selects the translation table used for every message below.
            ContentProvider cp = new ContentProvider("gc-signin-modal", request);
            // res is passed in so the validator can set the failure message. The early return
            // leaves it as set, and finally still writes it out.
            boolean isInputValid = SignupUtil.isSignInInputValid(email, password, app, cp, res);
            if (isInputValid == false) {
                return;
            }
            UserDAO userDao = UserDAOFactory.getUserDAO();
            User userData = userDao.selectByEmail(email);
            if (userData == null) {
                res.setMessage(cp.getContent("Sorry! Your account doesn't exist"));
                res.setStatus(false);
                return;
            }
            String dbPassword = userData.getPassword();
            // An empty stored password gets the same answer as a wrong password.
            if (!StringUtil.isValid(dbPassword)) {
                res.setMessage(cp.getContent("Sorry! Your password is incorrect"));
                res.setStatus(false);
                return;
            }
            // Stored passwords are either base64 of a 32-character MD5 hex string or raw text. For
            // input "abc", md5Hex gives a 32-hex string, and decoding the stored base64 must yield
            // exactly that string for the match below.
            boolean isBase64 = CodecUtil.isBase64(dbPassword);
            String decodePassword = dbPassword;
            if (isBase64) {
                decodePassword = CodecUtil.base64Decode(dbPassword);
            }
            String inputPasswordMD5 = CodecUtil.md5Hex(password);
            // String.equals is case-sensitive, so the case of md5Hex's output must match the
            // stored hash.
            if (inputPasswordMD5.equals(decodePassword)) {
                // An unverified user gets status true with a "link sent" message but no login. The
                // return also skips the remember-me cookie.
                if (userData.isVerified() == false) {
                    SignupServletInternal.sendVerificationLink(userData.getEmail(), userData.getName(), userData.getUserId(), request, app.toString());
                    Map<String, Object> inputMap = new HashMap<>();
                    inputMap.put("email", userData.getEmail());
                    // TextBuilder fills @{email} from inputMap. Toolkit apps use their own
                    // template from SignupServletInternal instead of this inline HTML.
                    res.setMessage(TextBuilder.buildText(App.isToolkitApp(app) ? SignupServletInternal.buildVerificationSentMessage(app) :
                            "<h1 class=\"split-message-heading txt-center word-break\">                        We have sent a verification link to <span id=\"resend-link\">@{email}</span>.                    </h1>                    <div class=\"form-text-line txt-center\">                    <p>                        Please click on that link to verify your account.                    </p>                    </div>                    <div class=\"form-text-line txt-center\">                    <p>                        Didn't get an email? <a onclick=\"resend()\" class=\"hyperlink cursor-p\">Send Again</a>                    </p>                    </div>",
                                              inputMap));
                    res.setStatus(true);
                    return;
                }
                SignupInitManager.loginInit(userData, request);
                res.setStatus(true);
            } else if (password.equals(dbPassword) == true && !decodePassword.matches("[0-9a-fA-F]{32}")) {
                // Stored password is still plain text: upgrade it to the encoded MD5 form
                String md5Pwd = CodecUtil.md5Hex(dbPassword);
                // The re-encoded value has the form the first branch decodes, so this user's next
                // sign-in goes through the MD5 comparison. dbPassword equals the entered password
                // here, so hashing either one gives the same result.
                String base64Pwd = CodecUtil.base64Encode(md5Pwd);
                userDao.updatePasswordByUserId(base64Pwd, userData.getUserId());
                if (userData.isVerified() == false) {
                    SignupServletInternal.sendVerificationLink(userData.getEmail(), userData.getName(), userData.getUserId(), request, app.toString());
                    Map<String, Object> inputMap = new HashMap<>();
                    inputMap.put("email", userData.getEmail());
                    res.setMessage(TextBuilder.buildText(App.isToolkitApp(app) ? SignupServletInternal.buildVerificationSentMessage(app) :
                            "<h1 class=\"split-message-heading txt-center word-break\">                        We have sent a verification link to <span id=\"resend-link\">@{email}</span>.                    </h1>                    <div class=\"form-text-line txt-center\">                    <p>                        Please click on that link to verify your account.                    </p>                    </div>                    <div class=\"form-text-line txt-center\">                    <p>                        Didn't get an email? <a onclick=\"resend()\" class=\"hyperlink cursor-p\">Send Again</a>                    </p>                    </div>",
                                              inputMap));
                    res.setStatus(true);
                    return;
                }
                SignupInitManager.loginInit(userData, request);
                res.setStatus(true);
            } else {
                // Also reached when the entered text equals a stored 32-hex-digit hash, because
                // the plain-text branch refuses decoded values of that shape.
                res.setMessage(cp.getContent("Sorry! Your password is incorrect"));
                res.setStatus(false);
                return;
            }

            // Only the two branches that call loginInit reach this point. The same random id goes
            // into the cookie and onto the user row so that later requests can be matched to the
            // user.
            if (rememberMe) {
                String cookieId = UUID.randomUUID().toString();
                SignupUtil.addCookie(response, cookieId, SignupUtil.COOKIE_AGE_IN_DAYS);
                userDao.updateCookieId(userData.getUserId(), cookieId);
            }

        } catch (IllegalArgumentException ie) {
            // IllegalArgumentException messages go back to the client as they are. Every other
            // exception is answered with the generic error text.
            s_logger.error("Failed to authenticate user " + ExceptionUtil.getDetails(ie));
            res.setMessage(ie.getMessage());
            res.setStatus(false);
        } catch (Exception e) {
            s_logger.error("Failed to authenticate the user: " + ExceptionUtil.getDetails(e));
            res.setMessage(SignupUtil.GENERIC_ERROR);
            res.setStatus(false);
        } finally {
            // Runs on every path, including the early returns, so the client always receives the
            // JSON form of res.
            out.print(gson.toJson(res));
            out.flush();
        }
    }
}
