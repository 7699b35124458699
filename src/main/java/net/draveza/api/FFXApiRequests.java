/*
 * Builds requests for a remote JSON API and returns whatever FFXApiCore sends back. Most methods
 * fill a string map with a "method" key, which names the remote operation, plus that operation's
 * arguments, and pass it to FFXApiCore.ffxGetRequest. The comment, notification-update, upload and
 * report calls instead fill a multipart form and send it through ffxPostRequest. Many list methods
 * take returnOnlyRequestObject, which returns the parameters as a JSONObject without sending them.
 * The two search methods use this to add a query key before sending. No state is kept between
 * calls, and a rejected required argument yields null with no request made.
 */
package net.draveza.api;

import java.util.ArrayList;
import java.util.HashMap;

import net.draveza.helper.StringHelper;
import net.draveza.objects.Outfit;
import net.draveza.objects.OutfitItem;
import net.draveza.objects.ProductFilter;
import net.draveza.objects.User;
import net.draveza.thirdparty.ProgressiveEntity;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class has no fields, so methods can be called in any order and
 * from separate places. Each result is either FFXApiCore's reply or null from a guard below.
 */
public class FFXApiRequests {

  // ---------------- API functions ----------------
  public static JSONObject send(String query) {
    // Sends a ready-made query string as it is. A null or empty string returns null without
    // involving FFXApiCore.
    if (!StringHelper.isNullOrEmpty(query)) {
      return FFXApiCore.ffxGetRequest(query);
    }
    return null;
  }

  public static JSONObject send(JSONObject queryParameter) {
    // Turns a request object back into a query string, for example one returned by a method below
    // with returnOnlyRequestObject set. If that string is null or empty, nothing is sent and null
    // is returned.
    String query = FFXApiCore.getQueryStringFromParameter(queryParameter, false);
    if (!StringHelper.isNullOrEmpty(query)) {
      return FFXApiCore.ffxGetRequest(query);
    }
    return null;
  }

  // ---------------- ACCESS TOKEN ----------------
  public static JSONObject register(String userName, String userPassword, String userMailAddress, String gender) {
    // Name, password and mail address are all required, and if any of them is null or empty the
    // method returns null. Gender is optional and is only added when it is non-empty.
    if (!StringHelper.isNullOrEmpty(userName)
      && !StringHelper.isNullOrEmpty(userPassword)
      && !StringHelper.isNullOrEmpty(userMailAddress)) {
      HashMap<String, String> parameter = new HashMap<String, String>();
      parameter.put("method", "user_register");
      parameter.put("username", userName);
      parameter.put("password", userPassword);
      parameter.put("email", userMailAddress);
      // These two values are fixed rather than passed in, so every registration built here carries
      // termsofservice 1 and newsletter 0.
      parameter.put("termsofservice", "1");
      parameter.put("newsletter", "0");
      if (!StringHelper.isNullOrEmpty(gender)) {
        parameter.put("gender", gender);
      }
      return FFXApiCore.ffxGetRequest(parameter);
    }
    return null;
  }

  public static JSONObject getAccessTokenFromDravezaLogin(String userName, String userPassword) {
    // There is no input check here: null or empty credentials go into the map as given, and the
    // request is still made.
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "get_access_token");
    parameter.put("username", userName);
    parameter.put("password", userPassword);
    return FFXApiCore.ffxGetRequest(parameter);
  }

  public static JSONObject getAccessTokenFromFacebookLogin(String facebookToken, long facebookTokenExpire, boolean create) {
    // Only a null token is rejected, so an empty string is still sent. The expiry long is sent as
    // decimal text, so 3600 becomes "3600".
    if (facebookToken == null) {
      return null;
    } else {
      HashMap<String, String> parameter = new HashMap<String, String>();
      parameter.put("method", "get_access_token_facebook");
      parameter.put("facebookAccessToken", facebookToken);
      parameter.put("expires", "" + facebookTokenExpire);
      // The boolean becomes "1" or "0" because every parameter in the map is a string.
      if (create) {
        parameter.put("create", "1");
      } else {
        parameter.put("create", "0");
      }
      return FFXApiCore.ffxGetRequest(parameter);
    }
  }

  public static JSONObject invalidateFFXAccessToken(String accessToken) {
    // A null or empty token returns null, and no invalidation request is built.
    if (StringHelper.isNullOrEmpty(accessToken)) {
      return null;
    }
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "invalidate_access_token");
    parameter.put("accessToken", accessToken);
    return FFXApiCore.ffxGetRequest(parameter);
  }

  // ---------------- FACEBOOK ----------------
  public static JSONObject checkFacebookConnection() {
    // Takes no input. The service is fixed to facebook, and the reply comes back unchanged from
    // ffxGetRequest.
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "thirdpartyservice_hastoken");
    parameter.put("service", "facebook");
    return FFXApiCore.ffxGetRequest(parameter);
  }

  public static JSONObject saveFacebookToken(String fb_token, Long fb_expires) {
    // A null or empty token returns null. The expiry is appended to an empty string to get its
    // text form.
    if (StringHelper.isNullOrEmpty(fb_token)) {
      return null;
    } else {
      HashMap<String, String> parameter = new HashMap<String, String>();
      parameter.put("method", "thirdpartyservice_storetoken");
      parameter.put("service", "facebook");
      parameter.put("token", fb_token);
      parameter.put("expires", "" + fb_expires);
      return FFXApiCore.ffxGetRequest(parameter);
    }
  }

  // ---------------- OUTFIT ----------------
  public static JSONObject getOutfits(ArrayList<User> users, int amount, int offset, boolean onlyOutfitIds, String orderType, boolean returnOnlyRequestObject) {
    // A null user list returns null. An empty list, or one whose users all lack ids, still builds
    // a request whose filter[user_id] is an empty string.
    if (users != null) {
      HashMap<String, String> parameter = new HashMap<String, String>();
      parameter.put("method", "outfits");
      String userCommaSeperatetList = "";
      // Joins user ids with commas and skips null users and users without an id. A comma goes in
      // only once the text already holds an id, so ids 4, null, 9 give "4,9".
      for (User user : users) {
        if (user != null && user.getId() != null) {
          if (userCommaSeperatetList.isEmpty()) {
            userCommaSeperatetList += user.getId().intValue();
          } else {
            userCommaSeperatetList += "," + user.getId().intValue();
          }
        }
      }
      parameter.put("filter[user_id]", userCommaSeperatetList);
      // This paging rule is repeated in the list methods below. A negative offset becomes 0, and
      // any amount of zero or less falls back to 30. For example, amount 0 with offset -5 sends
      // amount "30" and offset "0".
      if (offset < 0) {
        offset = 0;
      }
      String amountString = "30";
      if (amount > 0) {
        amountString = "" + amount;
      }
      parameter.put("amount", amountString);
      parameter.put("offset", "" + offset);
      // The ids key is added only when it is requested. Otherwise it is left out rather than sent
      // as 0.
      if (onlyOutfitIds) {
        parameter.put("ids", "1");
      }
      if (!StringHelper.isNullOrEmpty(orderType)) {
        parameter.put("order", orderType);
      }
      // With this flag set, the map is turned into a JSONObject and returned without a request. A
      // caller can then add keys and send it later through send(JSONObject).
      if (returnOnlyRequestObject) {
        return FFXApiCore.getParameterAsJSONObjectFromMap(parameter);
      } else {
        return FFXApiCore.ffxGetRequest(parameter);
      }
    }
    return null;
  }

  public static JSONObject getOutfits(HashMap<String, String> filter, int amount, int offset, boolean onlyOutfitIds, String orderType, boolean returnOnlyRequestObject) {
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "outfits");
    // Each filter entry becomes a key of the form filter[name], so item=shirt turns into
    // filter[item]=shirt. A null filter simply leaves out all filter keys.
    if (filter != null) {
      for (HashMap.Entry<String, String> entry : filter.entrySet()) {
        parameter.put("filter[" + entry.getKey() + "]", entry.getValue());
      }
    }
    if (offset < 0) {
      offset = 0;
    }
    String amountString = "30";
    if (amount > 0) {
      amountString = "" + amount;
    }
    parameter.put("amount", amountString);
    parameter.put("offset", "" + offset);
    if (onlyOutfitIds) {
      parameter.put("ids", "1");
    }
    if (!StringHelper.isNullOrEmpty(orderType)) {
      parameter.put("order", orderType);
    }
    if (returnOnlyRequestObject) {
      return FFXApiCore.getParameterAsJSONObjectFromMap(parameter);
    }
    return FFXApiCore.ffxGetRequest(parameter);
  }

  public static JSONObject getOutfitsByName(String outfitName, int amount, int offset, boolean onlyOutfitIds, String orderType, boolean returnOnlyRequestObject) {
    // An empty search name returns null. When no order is given, "relevance" is used as the order
    // value.
    if (!StringHelper.isNullOrEmpty(outfitName)) {
      if (StringHelper.isNullOrEmpty(orderType)) {
        orderType = "relevance";
      }
      // build only the request object here, the query is added before sending
      JSONObject queryParameter = getOutfits((HashMap<String, String>) null, amount, offset, onlyOutfitIds, orderType, true);
      if (queryParameter != null) {
        try {
          // If put throws, the exception is dropped and the object carries on without the query
          // key.
          queryParameter.put("query", outfitName);
        } catch (JSONException e) {
        }
      }
      if (returnOnlyRequestObject) {
        return queryParameter;
      }
      // The object, now holding the query, goes back to query-string form and is sent through the
      // string overload of ffxGetRequest.
      return FFXApiCore.ffxGetRequest(FFXApiCore.getQueryStringFromParameter(queryParameter, false));
    }
    return null;
  }

  public static JSONObject getOutfitsByItemAndBrand(String item, String brand, int amount, int offset, boolean onlyOutfitIds, String orderType, boolean returnOnlyRequestObject) {
    // A null item or brand becomes an empty string. As a result, filter[item] and filter[brand]
    // are always present in the request that getOutfits builds.
    if (item == null) {
      item = "";
    }
    if (brand == null) {
      brand = "";
    }
    HashMap<String, String> filter = new HashMap<>();
    filter.put("item", item);
    filter.put("brand", brand);
    return getOutfits(filter, amount, offset, onlyOutfitIds, orderType, returnOnlyRequestObject);
  }

  public static JSONObject getOutfit(Integer outfitId) {
    // A null id returns null. Otherwise the id is sent as its decimal text under the key id.
    if (outfitId == null) {
      return null;
    }
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "outfit");
    parameter.put("id", "" + outfitId);
    return FFXApiCore.ffxGetRequest(parameter);
  }

  public static JSONObject deleteOutfit(Integer outfitId) {
    if (outfitId == null) {
      return null;
    }
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "outfit_delete");
    // The single outfit id is sent under the plural key ids, unlike getOutfit, which uses id.
    parameter.put("ids", "" + outfitId.intValue());
    return FFXApiCore.ffxGetRequest(parameter);
  }

  // ---------------- COMMENTS ----------------
  public static JSONObject getComments(Integer outfitId, String commentType, int amount, int offset, boolean returnOnlyRequestObject) {
    // Both an outfit id and a non-empty comment type are required. Without either one the method
    // returns null, even when only the request object was asked for.
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "comments");
    if (outfitId != null) {
      parameter.put("id", "" + outfitId);
      if (!StringHelper.isNullOrEmpty(commentType)) {
        parameter.put("type", commentType);

        if (offset < 0) {
          offset = 0;
        }
        String amountString = "30";
        if (amount > 0) {
          amountString = "" + amount;
        }
        parameter.put("amount", amountString);
        parameter.put("offset", "" + offset);
        if (returnOnlyRequestObject) {
          return FFXApiCore.getParameterAsJSONObjectFromMap(parameter);
        } else {
          return FFXApiCore.ffxGetRequest(parameter);
        }
      }
    }
    return null;
  }

  public static JSONObject sendComment(String commentType, Integer objectId, String commentText) {
    // Type, target id and non-empty text are all required. The comment then goes out as a
    // multipart POST, not through the GET path used for reading comments.
    if (StringHelper.isNullOrEmpty(commentType)
      || objectId == null
      || StringHelper.isNullOrEmpty(commentText)) {
      return null;
    }
    MultipartEntityBuilder builder = FFXApiCore.getMultipartEntityBuilder();
    builder.addTextBody("method", "post_comment");
    builder.addTextBody("type", commentType);
    builder.addTextBody("id", "" + objectId);
    builder.addTextBody("content", commentText);
    return FFXApiCore.ffxPostRequest(builder);
  }

  // ---------------- NOTIFICATIONS ----------------
  public static JSONObject getNotificationHistory(int amount, int offset, boolean returnOnlyRequestObject) {
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "notifications/history");
    // Here only a negative amount falls back to 30. Unlike the other list methods, an amount of 0
    // is sent as "0".
    if (offset < 0) {
      offset = 0;
    }
    if (amount < 0) {
      amount = 30;
    }
    parameter.put("amount", "" + amount);
    parameter.put("offset", "" + offset);
    if (returnOnlyRequestObject) {
      return FFXApiCore.getParameterAsJSONObjectFromMap(parameter);
    } else {
      return FFXApiCore.ffxGetRequest(parameter);
    }
  }

  public static JSONObject getNotification(Integer notificationId) {
    // A null id returns null. Otherwise one notification is fetched by its decimal id.
    if (notificationId == null) {
      return null;
    }
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "notifications/notification");
    parameter.put("id", "" + notificationId);
    return FFXApiCore.ffxGetRequest(parameter);
  }

  public static JSONObject markNotificationAsOpened(Integer notificationId, boolean opened) {
    // Uses the same method name that getNotification reads with. The two differ here only in the
    // multipart POST and the added opened field, which is 1 or 0.
    MultipartEntityBuilder builder = FFXApiCore.getMultipartEntityBuilder();
    builder.addTextBody("method", "notifications/notification");
    builder.addTextBody("id", "" + notificationId);
    if (opened) {
      builder.addTextBody("opened", "1");
    } else {
      builder.addTextBody("opened", "0");
    }
    return FFXApiCore.ffxPostRequest(builder);
  }

  public static JSONObject markNotificationHistoryAsRead(boolean read) {
    MultipartEntityBuilder builder = FFXApiCore.getMultipartEntityBuilder();
    // Uses the same method name as getNotificationHistory, posted with read as 1 or 0 and with no
    // id or paging fields.
    builder.addTextBody("method", "notifications/history");
    if (read) {
      builder.addTextBody("read", "1");
    } else {
      builder.addTextBody("read", "0");
    }
    return FFXApiCore.ffxPostRequest(builder);
  }

  public static JSONObject getNotificationSettings(boolean returnOnlyRequestObject) {
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "notifications/settings");
    // Only the method name is set, so the request object holds a single key when returned instead
    // of sent.
    if (returnOnlyRequestObject) {
      return FFXApiCore.getParameterAsJSONObjectFromMap(parameter);
    } else {
      return FFXApiCore.ffxGetRequest(parameter);
    }
  }

  public static JSONObject updateNotificationSetting(Integer settingId, boolean enabled) {
    // Uses the same method name as getNotificationSettings, posted with the setting id and enabled
    // as 1 or 0.
    MultipartEntityBuilder builder = FFXApiCore.getMultipartEntityBuilder();
    builder.addTextBody("method", "notifications/settings");
    builder.addTextBody("id", "" + settingId);
    if (enabled) {
      builder.addTextBody("enabled", "1");
    } else {
      builder.addTextBody("enabled", "0");
    }
    return FFXApiCore.ffxPostRequest(builder);
  }

  // ---------------- USER ----------------
  public static JSONObject getUser(Integer userId) {
    // A null id returns null. Otherwise the id is turned into text and passed to the string
    // overload, so numeric ids and user names travel in the same id field.
    if (userId == null) {
      return null;
    }
    return getUser("" + userId);
  }

  public static JSONObject getUser(String useName) {
    // A null or empty id or name returns null before any map is filled.
    if (StringHelper.isNullOrEmpty(useName)) {
      return null;
    }
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "user");
    parameter.put("id", useName);
    return FFXApiCore.ffxGetRequest(parameter);
  }

  public static JSONObject getUsers(HashMap<String, String> filter, int amount, int offset, boolean onlyOutfitIds, String orderType, boolean returnOnlyRequestObject) {
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "users");
    // Follows the same filter wrapping and paging rules as getOutfits with a filter map, but
    // against the users method. The onlyOutfitIds flag still maps to ids=1.
    if (filter != null) {
      for (HashMap.Entry<String, String> entry : filter.entrySet()) {
        parameter.put("filter[" + entry.getKey() + "]", entry.getValue());
      }
    }
    if (offset < 0) {
      offset = 0;
    }
    String amountString = "30";
    if (amount > 0) {
      amountString = "" + amount;
    }
    parameter.put("amount", amountString);
    parameter.put("offset", "" + offset);
    if (onlyOutfitIds) {
      parameter.put("ids", "1");
    }
    if (!StringHelper.isNullOrEmpty(orderType)) {
      parameter.put("order", orderType);
    }
    if (returnOnlyRequestObject) {
      return FFXApiCore.getParameterAsJSONObjectFromMap(parameter);
    }
    return FFXApiCore.ffxGetRequest(parameter);
  }

  public static JSONObject getUsersByName(String userName, int amount, int offset, boolean onlyOutfitIds, String orderType, boolean returnOnlyRequestObject) {
    // Works like getOutfitsByName: relevance is the default order, the request object comes from
    // getUsers, the query key is added, and the result is sent as a query string. No cast is
    // needed because getUsers has a single overload.
    if (!StringHelper.isNullOrEmpty(userName)) {
      if (StringHelper.isNullOrEmpty(orderType)) {
        orderType = "relevance";
      }
      // build only the request object here, the query is added before sending
      JSONObject queryParameter = getUsers(null, amount, offset, onlyOutfitIds, orderType, true);
      if (queryParameter != null) {
        try {
          queryParameter.put("query", userName);
        } catch (JSONException e) {
        }
      }
      if (returnOnlyRequestObject) {
        return queryParameter;
      }
      return FFXApiCore.ffxGetRequest(FFXApiCore.getQueryStringFromParameter(queryParameter, false));
    }
    return null;
  }

  public static JSONObject getUserOutfits(String userId, int amount, int offset, boolean onlyOutfitIds, String orderType, boolean returnOnlyRequestObject) {
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "user/outfits");
    // Unlike the other user list methods, the id here is a string, and an empty string is rejected
    // along with null.
    if (StringHelper.isNullOrEmpty(userId)) {
      return null;
    }
    parameter.put("id", userId);
    if (offset < 0) {
      offset = 0;
    }
    String amountString = "30";
    if (amount > 0) {
      amountString = "" + amount;
    }
    parameter.put("amount", amountString);
    parameter.put("offset", "" + offset);
    if (onlyOutfitIds) {
      parameter.put("ids", "1");
    }
    // Only null is checked here, so an empty orderType is still sent as an empty order value.
    // getOutfits leaves such a value out.
    if (orderType != null) {
      parameter.put("order", orderType);
    }
    if (returnOnlyRequestObject) {
      return FFXApiCore.getParameterAsJSONObjectFromMap(parameter);
    } else {
      return FFXApiCore.ffxGetRequest(parameter);
    }
  }

  public static JSONObject getUserFavoriteOutfits(Integer userId, int amount, int offset, boolean onlyOutfitIds, String orderType, boolean returnOnlyRequestObject) {
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "user/favs/outfits");
    // A null user id returns null. Paging, ids and the null-only order check follow the same rules
    // as getUserOutfits.
    if (userId == null) {
      return null;
    }
    parameter.put("id", "" + userId);
    if (offset < 0) {
      offset = 0;
    }
    String amountString = "30";
    if (amount > 0) {
      amountString = "" + amount;
    }
    parameter.put("amount", amountString);
    parameter.put("offset", "" + offset);
    if (onlyOutfitIds) {
      parameter.put("ids", "1");
    }
    if (orderType != null) {
      parameter.put("order", orderType);
    }
    if (returnOnlyRequestObject) {
      return FFXApiCore.getParameterAsJSONObjectFromMap(parameter);
    } else {
      return FFXApiCore.ffxGetRequest(parameter);
    }
  }

  public static JSONObject getUserFavoriteOutfitsByTime(Integer userId, int amount, int offset, boolean onlyOutfitIds, boolean returnOnlyRequestObject) {
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "user/favs/time/outfits");
    // This variant takes no order argument. Apart from that, the id check, paging and ids flag
    // match the other favorites request.
    if (userId == null) {
      return null;
    }
    parameter.put("id", "" + userId);
    if (offset < 0) {
      offset = 0;
    }
    String amountString = "30";
    if (amount > 0) {
      amountString = "" + amount;
    }
    parameter.put("amount", amountString);
    parameter.put("offset", "" + offset);
    if (onlyOutfitIds) {
      parameter.put("ids", "1");
    }
    if (returnOnlyRequestObject) {
      return FFXApiCore.getParameterAsJSONObjectFromMap(parameter);
    } else {
      return FFXApiCore.ffxGetRequest(parameter);
    }
  }

  public static JSONObject getUserFollowers(Integer userId, int amount, int offset, String orderType, boolean returnOnlyRequestObject) {
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "user/followers");
    // A null user id returns null. There is no ids option, and order is added whenever it is not
    // null, even when empty.
    if (userId == null) {
      return null;
    }
    parameter.put("id", "" + userId);
    if (offset < 0) {
      offset = 0;
    }
    String amountString = "30";
    if (amount > 0) {
      amountString = "" + amount;
    }
    parameter.put("amount", amountString);
    parameter.put("offset", "" + offset);
    if (orderType != null) {
      parameter.put("order", orderType);
    }
    if (returnOnlyRequestObject) {
      return FFXApiCore.getParameterAsJSONObjectFromMap(parameter);
    } else {
      return FFXApiCore.ffxGetRequest(parameter);
    }
  }

  public static JSONObject getUserFollowings(Integer userId, int amount, int offset, String orderType, boolean returnOnlyRequestObject) {
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "user/following");
    // Built the same way as getUserFollowers, but with the user/following method name.
    if (userId == null) {
      return null;
    }
    parameter.put("id", "" + userId);
    if (offset < 0) {
      offset = 0;
    }
    String amountString = "30";
    if (amount > 0) {
      amountString = "" + amount;
    }
    parameter.put("amount", amountString);
    parameter.put("offset", "" + offset);
    if (orderType != null) {
      parameter.put("order", orderType);
    }
    if (returnOnlyRequestObject) {
      return FFXApiCore.getParameterAsJSONObjectFromMap(parameter);
    } else {
      return FFXApiCore.ffxGetRequest(parameter);
    }
  }

  public static JSONObject getUserRelations(Integer userId, int amount, int offset, boolean onlyUserIds, boolean returnOnlyRequestObject) {
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "user_relations");
    // A null user id returns null. The onlyUserIds flag maps to the same ids=1 key that the outfit
    // lists use.
    if (userId == null) {
      return null;
    }
    parameter.put("id", "" + userId);
    if (offset < 0) {
      offset = 0;
    }
    String amountString = "30";
    if (amount > 0) {
      amountString = "" + amount;
    }
    parameter.put("amount", amountString);
    parameter.put("offset", "" + offset);
    if (onlyUserIds) {
      parameter.put("ids", "1");
    }
    if (returnOnlyRequestObject) {
      return FFXApiCore.getParameterAsJSONObjectFromMap(parameter);
    } else {
      return FFXApiCore.ffxGetRequest(parameter);
    }
  }

  public static JSONObject getUsersWhoHaveFavedAnOutfit(Integer outfitId, int amount, int offset, boolean returnOnlyRequestObject) {
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "outfit/favs");
    // A null outfit id returns null. Only paging is adjustable, with no ids or order options.
    if (outfitId == null) {
      return null;
    }
    parameter.put("id", "" + outfitId);
    if (offset < 0) {
      offset = 0;
    }
    String amountString = "30";
    if (amount > 0) {
      amountString = "" + amount;
    }
    parameter.put("amount", amountString);
    parameter.put("offset", "" + offset);
    if (returnOnlyRequestObject) {
      return FFXApiCore.getParameterAsJSONObjectFromMap(parameter);
    }
    return FFXApiCore.ffxGetRequest(parameter);
  }

  public static JSONObject setFriendStatus(Integer userId, String friendStatus) {
    // Both arguments are required. Only the exact text "1" sends friendStatus 1, so any other
    // non-empty value, such as "yes" or "true", sends 0.
    if (userId == null || StringHelper.isNullOrEmpty(friendStatus)) {
      return null;
    }
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "user_friend");
    parameter.put("id", "" + userId);
    if (friendStatus.equals("1")) {
      parameter.put("friendStatus", "1");
    } else {
      parameter.put("friendStatus", "0");
    }
    return FFXApiCore.ffxGetRequest(parameter);
  }

  public static JSONObject getFriendStatus(Integer userId) {
    if (userId == null) {
      return null;
    }
    // Uses the same method name as setFriendStatus but leaves out friendStatus, which makes this a
    // read of the current relation.
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "user_friend");
    parameter.put("id", "" + userId);
    return FFXApiCore.ffxGetRequest(parameter);
  }

  // ---------------- PAYMENT ----------------

  public static JSONObject getAvailablePaymentProducts(String productType) {
    // A product type is required. The paymentType parameter is fixed at 1 and is not chosen by the
    // caller.
    if (StringHelper.isNullOrEmpty(productType)) {
      return null;
    }
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "payment/products");
    parameter.put("paymentType", "1");
    parameter.put("productType", productType);
    return FFXApiCore.ffxGetRequest(parameter);
  }

  public static JSONObject verifyProductPayment(JSONObject paymentData) {
    if (paymentData == null) {
      return null;
    }
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "payment/receive");
    parameter.put("paymentType", "1");
    // The payment data is sent as its JSON text from toString. paymentType and sandbox are fixed
    // at 1 and 0.
    parameter.put("paymentData", paymentData.toString());
    parameter.put("sandbox", "0");
    return FFXApiCore.ffxGetRequest(parameter);
  }

  public static JSONObject activateBoostForOutfit(Integer outfitId) {
    // A null outfit id returns null. Otherwise only the id is sent with the boost method name.
    if (outfitId == null) {
      return null;
    }
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "outfit/boost");
    parameter.put("id", "" + outfitId);
    return FFXApiCore.ffxGetRequest(parameter);
  }

  public static JSONObject getActiveUserProducts(String productType) {
    // A product type is required. Unlike getAvailablePaymentProducts, no paymentType is sent.
    if (StringHelper.isNullOrEmpty(productType)) {
      return null;
    }
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "user/payment/products");
    parameter.put("productType", productType);
    return FFXApiCore.ffxGetRequest(parameter);
  }

  public static JSONObject sendSponsoredOutfitWasDisplayedInAppFeedback(Integer outfitId) {
    // A null outfit id returns null. Each call sends one increment request for that id.
    if (outfitId == null) {
      return null;
    }
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "outfit/views/increment");
    parameter.put("id", "" + outfitId);
    return FFXApiCore.ffxGetRequest(parameter);
  }

  // ---------------- UPLOAD ----------------

  public static JSONObject uploadOutfit(byte[] image, Outfit outfit, String gender, String broadcast, ProgressiveEntity.ProgressListener progressListener) {
    // The outfit must not be null, because its getters are called without a check. The image is
    // optional and, when given, is added as a binary part with file name outfit.jpg.
    MultipartEntityBuilder builder = FFXApiCore.getMultipartEntityBuilder();
    builder.addTextBody("method", "outfit_upload");
    if (image != null) {
      builder.addBinaryBody("image", image, ContentType.DEFAULT_BINARY, "outfit.jpg");
    }
    // Each text field is added only when it is non-empty, so blank values are left out rather than
    // sent empty.
    if (!StringHelper.isNullOrEmpty(outfit.getName())) {
      builder.addTextBody("title", outfit.getName());
    }
    if (!StringHelper.isNullOrEmpty(outfit.getCity())) {
      builder.addTextBody("city", outfit.getCity());
    }
    if (!StringHelper.isNullOrEmpty(outfit.getCountryCode())) {
      builder.addTextBody("country", outfit.getCountryCode());
    }
    if (!StringHelper.isNullOrEmpty(outfit.getDescription())) {
      builder.addTextBody("description", outfit.getDescription());
    }
    // All items go in one text field that holds a JSON array of each item's getJSONObject result.
    // An empty list sends "[]", and a null list leaves the field out.
    if (outfit.getItems() != null) {
      JSONArray items = new JSONArray();
      for (OutfitItem item : outfit.getItems()) {
        items.put(item.getJSONObject());
      }
      builder.addTextBody("items", items.toString());
    }
    if (!StringHelper.isNullOrEmpty(broadcast)) {
      builder.addTextBody("broadcast", broadcast);
    }
    if (!StringHelper.isNullOrEmpty(gender)) {
      builder.addTextBody("gender", gender);
    }
    // An outfit that already has an id sends it under the key Id.
    if (outfit.getId() != null) {
      builder.addTextBody("Id", "" + outfit.getId());
    }
    // This ffxPostRequest overload also receives the progress listener, unlike the other posts in
    // this class.
    return FFXApiCore.ffxPostRequest(builder, progressListener);
  }

  public static JSONObject uploadProfilePicture(byte[] image, ProgressiveEntity.ProgressListener progressListener) {
    // A missing image returns null before any form is built.
    if (image == null) {
      return null;
    }
    MultipartEntityBuilder builder = FFXApiCore.getMultipartEntityBuilder();
    builder.addTextBody("method", "user_image_upload");
    if (image != null) {
      builder.addBinaryBody("image", image, ContentType.DEFAULT_BINARY, "outfit.jpg");
    }
    return FFXApiCore.ffxPostRequest(builder, progressListener);
  }

  // ---------------- FRIENDS ----------------
  public static JSONObject getFacebookFriendsWhoHaveAlsoFFX(int amount, int offset, boolean onlyOutfitIds, String orderType, boolean returnOnlyRequestObject) {
    // Reuses the users method with facebookFriends=1 and no filter. Paging, ids and order follow
    // the same rules as getUsers.
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "users");
    parameter.put("facebookFriends", "1");
    if (offset < 0) {
      offset = 0;
    }
    String amountString = "30";
    if (amount > 0) {
      amountString = "" + amount;
    }
    parameter.put("amount", amountString);
    parameter.put("offset", "" + offset);
    if (onlyOutfitIds) {
      parameter.put("ids", "1");
    }
    if (!StringHelper.isNullOrEmpty(orderType)) {
      parameter.put("order", orderType);
    }
    if (returnOnlyRequestObject) {
      return FFXApiCore.getParameterAsJSONObjectFromMap(parameter);
    }
    return FFXApiCore.ffxGetRequest(parameter);
  }

  // ---------------- PUSH NOTIFICATION ----------------

  public static JSONObject subscribePushNotifications(boolean subscribe, String regId) {
    HashMap<String, String> parameter = new HashMap<String, String>();
    // Subscribes only when subscribe is true and regId is non-empty. Otherwise it unsubscribes and
    // adds the token only if one exists, so subscribe true with a null regId sends an unsubscribe
    // with no token.
    if (!StringHelper.isNullOrEmpty(regId) && subscribe) {
      parameter.put("method", "push/subscribe");
      parameter.put("token", regId);
    } else {
      parameter.put("method", "push/unsubscribe");
      if (!StringHelper.isNullOrEmpty(regId)) {
        parameter.put("token", regId);
      }
    }
    // The service value is the same for subscribe and unsubscribe.
    parameter.put("service", "gcm");
    return FFXApiCore.ffxGetRequest(parameter);
  }

  // ---------------- MISC ----------------
  public static JSONObject getNotifications(String notificationType, boolean returnOnlyRequestObject) {
    // A notification type is required, and it is sent under the key Type.
    if (StringHelper.isNullOrEmpty(notificationType)) {
      return null;
    }
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "notifications");
    parameter.put("Type", notificationType);
    if (returnOnlyRequestObject) {
      return FFXApiCore.getParameterAsJSONObjectFromMap(parameter);
    }
    return FFXApiCore.ffxGetRequest(parameter);
  }

  public static JSONObject setOutfitFav(Integer outfitId, boolean isFav) {
    // A null outfit id returns null. The fav flag is sent as 1 or 0, so the same call sets and
    // clears a favorite.
    if (outfitId == null) {
      return null;
    }
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "outfit_fav");
    parameter.put("id", "" + outfitId);
    if (isFav) {
      parameter.put("fav", "1");
    } else {
      parameter.put("fav", "0");
    }
    return FFXApiCore.ffxGetRequest(parameter);
  }

  // ---------------- PRODUCTS ----------------
  public static JSONObject getProducts(ProductFilter productFilter, int amount, int offset, boolean returnOnlyRequestObject) {
    // A null filter returns null. Otherwise its item, brand and colors go to the string overload,
    // with specificFilter always true.
    if (productFilter == null) {
      return null;
    }
    return getProducts(productFilter.getItem(), productFilter.getBrand(), productFilter.getColors(), amount, offset, true, returnOnlyRequestObject);
  }

  public static JSONObject getProducts(String itemName, String itemBrand, ArrayList<String> itemColors, int amount, int offset, boolean specificFilter, boolean returnOnlyRequestObject) {
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "products");
    // A null name or brand is left out, but an empty string is still sent as an empty filter
    // value.
    if (itemName != null) {
      parameter.put("filter[item]", itemName);
    }
    if (itemBrand != null) {
      parameter.put("filter[brand]", itemBrand);
    }
    // Colors are joined with commas, so ["red","blue"] gives "red,blue". The comma check looks at
    // the text built so far, so an empty first entry adds nothing: ["", "blue"] gives "blue".
    if (itemColors != null && itemColors.size() > 0) {
      String colors = "";
      for (int i = 0; i < itemColors.size(); i++) {
        if (!colors.isEmpty()) {
          colors += ",";
        }
        colors += itemColors.get(i);
      }
      parameter.put("filter[color]", colors);
    }
    if (offset < 0) {
      offset = 0;
    }
    String amountString = "30";
    if (amount > 0) {
      amountString = "" + amount;
    }
    parameter.put("amount", amountString);
    parameter.put("offset", "" + offset);
    // When specificFilter is true, fanout and moreoutfits are both sent as 0, and when it is false
    // both are sent as 1. The two keys are never set apart from each other.
    if (specificFilter) {
      parameter.put("fanout", "0");
      parameter.put("moreoutfits", "0");
    } else {
      parameter.put("fanout", "1");
      parameter.put("moreoutfits", "1");
    }
    if (returnOnlyRequestObject) {
      return FFXApiCore.getParameterAsJSONObjectFromMap(parameter);
    } else {
      return FFXApiCore.ffxGetRequest(parameter);
    }
  }

  public static JSONObject getProducts(Integer itemId, int amount, int offset, boolean specificFilter, boolean returnOnlyRequestObject) {
    // A null item id returns null. Otherwise the filter[itemId] key is used, with the same paging
    // and fanout rules as the name-based overload.
    if (itemId == null) {
      return null;
    }
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "products");
    parameter.put("filter[itemId]", "" + itemId);
    if (offset < 0) {
      offset = 0;
    }
    String amountString = "30";
    if (amount > 0) {
      amountString = "" + amount;
    }
    parameter.put("amount", amountString);
    parameter.put("offset", "" + offset);
    if (specificFilter) {
      parameter.put("fanout", "0");
      parameter.put("moreoutfits", "0");
    } else {
      parameter.put("fanout", "1");
      parameter.put("moreoutfits", "1");
    }
    if (returnOnlyRequestObject) {
      return FFXApiCore.getParameterAsJSONObjectFromMap(parameter);
    } else {
      return FFXApiCore.ffxGetRequest(parameter);
    }
  }

  // ---------------- AUTOCLASS ----------------

  public static JSONObject getItemNameSuggestions(String query) {
    // A null or empty query returns null. Type is set to item, which is the only difference from
    // getItemBrandSuggestions.
    if (StringHelper.isNullOrEmpty(query)) {
      return null;
    }
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "categories_search");
    parameter.put("Type", "item");
    parameter.put("query", query);
    return FFXApiCore.ffxGetRequest(parameter);
  }

  public static JSONObject getItemBrandSuggestions(String query) {
    // Works the same as getItemNameSuggestions except that Type is set to Brand.
    if (StringHelper.isNullOrEmpty(query)) {
      return null;
    }
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "categories_search");
    parameter.put("Type", "Brand");
    parameter.put("query", query);
    return FFXApiCore.ffxGetRequest(parameter);
  }

  // ---------------- USER INTERESTS ----------------

  public static JSONObject getUserInterests(boolean returnOnlyRequestObject) {
    // Only the method name is set, so the request object holds a single key when returned instead
    // of sent.
    HashMap<String, String> parameter = new HashMap<String, String>();
    parameter.put("method", "users/lists");
    if (returnOnlyRequestObject) {
      return FFXApiCore.getParameterAsJSONObjectFromMap(parameter);
    } else {
      return FFXApiCore.ffxGetRequest(parameter);
    }
  }

  // ---------------- REPORTING ----------------

  public static JSONObject sendOutfitReport(Outfit outfit, String reportTag, String reportMessage) {
    // An outfit with an id is required. A null tag or message becomes an empty string, so all four
    // form fields are always posted.
    if (outfit == null || outfit.getId() == null) {
      return null;
    }
    if (reportTag == null) {
      reportTag = "";
    }
    if (reportMessage == null) {
      reportMessage = "";
    }
    MultipartEntityBuilder builder = FFXApiCore.getMultipartEntityBuilder();
    builder.addTextBody("method", "outfit_report");
    builder.addTextBody("reason", reportTag);
    builder.addTextBody("id", "" + outfit.getId());
    builder.addTextBody("message", reportMessage);
    return FFXApiCore.ffxPostRequest(builder);
  }
}
