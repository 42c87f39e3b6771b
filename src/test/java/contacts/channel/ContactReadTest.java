package contacts.channel;

import static examples.AddressBook.name;
import static examples.AddressBook.phone;
import static examples.AddressBook.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.provider.ContactsContract;

import app.contacts.ContactsPlugin;

import examples.AddressBook;
import examples.DartSide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactReadTest {
    AddressBook book;
    DartSide dart;

    @Before
    public void attach() {
        book = AddressBook.install();
        dart = new DartSide().attach(new ContactsPlugin());
    }

    @Test
    public void getContactReadsEachRequestedProperty() throws Exception {
        // One local raw contact (null account) with a row of each kind. The data columns and type
        // codes are the provider's generic ones. The asserts below show how the plugin maps them:
        // phone type 2 becomes "mobile", email 2 "work", address 1 "home", im protocol 4 "qq",
        // event 3 "birthday" and relation 6 "friend".
        long raw = book.add(null, null, name("三", "张"), phone("13800000001", 2),
                row("vnd.android.cursor.item/email_v2", "data1", "z@example.com", "data2", 2),
                row("vnd.android.cursor.item/postal-address_v2", "data4", "1 Ring Road", "data7", "Chengdu", "data2", 1),
                row("vnd.android.cursor.item/organization", "data1", "X318", "data4", "Rider"),
                row("vnd.android.cursor.item/website", "data1", "https://x318.example", "data2", 1),
                row("vnd.android.cursor.item/im", "data1", "zhangsan", "data5", 4),
                row("vnd.android.cursor.item/contact_event", "data1", "1990-03-07", "data2", 3),
                row("vnd.android.cursor.item/relation", "data1", "李四", "data2", 6),
                row("vnd.android.cursor.item/note", "data1", "rides on Sundays"),
                row("vnd.android.cursor.item/photo", "data15", new byte[]{7, 7}));
        // Written apart from the Data photo row: the reply's photo map answers the data15 bytes as
        // "thumbnail" and these bytes as "primary".
        book.writePhoto(raw, new byte[]{1, 2, 3});
        String id = book.contactOf(raw);

        // All properties are asked for. Multi-value kinds come back as plural list keys such as
        // "phones", while "name" and "photo" come back as single maps.
        Map<String, Object> c = get(id, List.of("name", "phone", "email", "address", "organization", "website",
                "socialMedia", "event", "relation", "note", "photo", "favorite"));
        assertEquals("张三", c.get("displayName"));
        assertEquals("三", item(c, "name").get("givenName"));
        assertEquals(Map.of("number", "13800000001", "label", "mobile", "customLabel", ""), first(c, "phones"));
        assertEquals(Map.of("address", "z@example.com", "label", "work", "customLabel", ""), first(c, "emails"));
        assertEquals("Chengdu", first(c, "addresses").get("city"));
        assertEquals("home", first(c, "addresses").get("label"));
        assertEquals("Rider", first(c, "organizations").get("title"));
        assertEquals("homepage", first(c, "websites").get("label"));
        assertEquals(Map.of("userName", "zhangsan", "label", "qq", "customLabel", ""), first(c, "socialMedias"));
        // The event date "1990-03-07" is answered split into the integers year 1990, month 3 and
        // day 7, plus the label.
        assertEquals(List.of(1990, 3, 7, "birthday"), List.of(first(c, "events").get("year"),
                first(c, "events").get("month"), first(c, "events").get("day"), first(c, "events").get("label")));
        assertEquals(Map.of("name", "李四", "label", "friend", "customLabel", ""), first(c, "relations"));
        assertEquals(Map.of("note", "rides on Sundays"), first(c, "notes"));
        assertArrayEquals(new byte[]{7, 7}, (byte[]) item(c, "photo").get("thumbnail"));
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) item(c, "photo").get("primary"));
        // No starred flag was set, so "favorite" is answered as false.
        assertEquals(Boolean.FALSE, c.get("favorite"));

        // Asking for one property narrows the reply to id, displayName and that property's key.
        assertEquals(Set.of("id", "displayName", "phones"), get(id, List.of("phone")).keySet());
    }

    @Test
    public void getContactNarrowsToRawContactsAccountOrLookupKey() {
        // One local raw contact and one account raw contact are joined into a single contact, so
        // without narrowing both numbers come back, 111 first.
        long local = book.add(null, null, name("Amy", "Zhou"), phone("111", 2));
        long synced = book.add("standin.account", "amy@example.com", phone("222", 2));
        book.join(local, synced);
        String id = book.contactOf(local);
        assertEquals(List.of("111", "222"), numbers(get(id, List.of("phone"))));
        Map<String, Object> args = new HashMap<>(Map.of("id", id, "properties", List.of("phone")));
        args.put("rawContactIds", List.of((int) synced)); // the channel sends small ids as Integer
        assertEquals(List.of("222"), numbers(call("getContact", args)));
        args.remove("rawContactIds");
        // An account map narrows by name and type. When the account matches nothing, the reply is
        // the contact with an empty phone list, not an error.
        args.put("account", Map.of("name", "amy@example.com", "type", "standin.account"));
        assertEquals(List.of("222"), numbers(call("getContact", args)));
        args.put("account", Map.of("name", "bob@example.com", "type", "standin.account"));
        assertEquals("none in that account", List.of(), numbers(call("getContact", args)));

        // Reads the contact's lookup key straight from the provider. With "lookup": true the
        // plugin takes the id argument as that key, and the reply carries the numeric contact id.
        String lookup;
        try (Cursor cursor = book.cr.query(ContactsContract.Contacts.CONTENT_URI, new String[]{"lookup"},
                "_id = ?", new String[]{id}, null)) {
            cursor.moveToFirst();
            lookup = cursor.getString(0);
        }
        assertEquals(id, call("getContact", Map.of("id", lookup, "lookup", true)).get("id"));

        // Uses dart.call directly because the call helper asserts no error. An unknown id is
        // answered with this error message.
        assertEquals("Contact with ID 99 not found", dart.call(ContactsPlugin.CHANNEL, "getContact",
                Map.of("id", "99")).errorMessage);
    }

    @Test
    public void queryContactsFiltersByIdsAccountNameAndMimetypes() {
        // Amy is local with an email, Bob exists only in account "me", and Cat is local joined
        // with a raw contact in "me".
        String amy = book.addLocal(name("Amy", "Zhou"), phone("100", 2),
                row("vnd.android.cursor.item/email_v2", "data1", "amy@example.com"));
        String bob = book.contactOf(book.add("standin.account", "me", name("Bob", "Yu"), phone("200", 2)));
        long catLocal = book.add(null, null, name("Cat", "Xu"), phone("300", 2));
        book.join(catLocal, book.add("standin.account", "me", phone("301", 2)));
        String cat = book.contactOf(catLocal);

        // With no filter, all three are answered, in the order they were added.
        assertEquals(List.of(amy, bob, cat), ids(query(Map.of("properties", List.of("name")))));
        // The ids filter keeps that order, amy then cat, although the ids are given as cat, amy.
        assertEquals(List.of(amy, cat), ids(query(Map.of("filter", Map.of("ids", List.of(cat, amy))))));
        List<Map<String, Object>> inAccount = query(Map.of("properties", List.of("phone"),
                "account", Map.of("name", "me", "type", "standin.account")));
        assertEquals(List.of(bob, cat), ids(inAccount));
        // Index 1 is Cat. Only 301, the number from its raw contact in the account, is read; the
        // local 300 is not.
        assertEquals("only the account's rows", List.of("301"), numbers(inAccount.get(1)));
        List<Map<String, Object>> emails = query(Map.of("properties", List.of("email")));
        assertEquals(Set.of("id", "displayName", "emails"), emails.get(0).keySet());
        // The partial number "30" matches Cat's 300 and 301 but not 100 or 200.
        assertEquals(List.of(cat), ids(query(Map.of("filter", Map.of("phone", "30")))));
        assertEquals(List.of(bob), ids(query(Map.of("filter", Map.of("name", "bo")))));
        // A limit of 1 keeps only the first contact in that order.
        assertEquals(List.of(amy), ids(query(Map.of("limit", 1))));
    }

    Map<String, Object> get(String id, List<String> properties) {
        return call("getContact", Map.of("id", id, "properties", properties));
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> call(String method, Map<String, Object> arguments) {
        DartSide.Reply reply = dart.call(ContactsPlugin.CHANNEL, method, arguments);
        assertNull(reply.toString(), reply.errorCode);
        return (Map<String, Object>) reply.value;
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> query(Map<String, Object> arguments) {
        DartSide.Reply reply = dart.call(ContactsPlugin.CHANNEL, "queryContacts", arguments);
        assertNull(reply.toString(), reply.errorCode);
        return (List<Map<String, Object>>) reply.value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> item(Map<String, Object> contact, String key) {
        return (Map<String, Object>) contact.get(key);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> first(Map<String, Object> contact, String key) {
        return ((List<Map<String, Object>>) contact.get(key)).get(0);
    }

    @SuppressWarnings("unchecked")
    static List<String> numbers(Map<String, Object> contact) {
        List<String> numbers = new ArrayList<>();
        for (Map<String, Object> phone : (List<Map<String, Object>>) contact.get("phones")) {
            numbers.add((String) phone.get("number"));
        }
        return numbers;
    }

    static List<Object> ids(List<Map<String, Object>> contacts) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> contact : contacts) {
            ids.add(contact.get("id"));
        }
        return ids;
    }
}
