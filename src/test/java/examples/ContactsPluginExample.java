package examples;

import static examples.AddressBook.name;
import static examples.AddressBook.phone;
import static examples.AddressBook.row;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;

import app.contacts.ContactsPlugin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part for the contacts plugin (there is no Flutter app here): puts three contacts in the
 * phone's address book (the contacts provider stand-in), attaches ContactsPlugin to the Flutter
 * stand-in and calls each method of "com.zenvalix/contacts" as the Dart side would, printing the
 * answers. Run:
 * mvn -B test -Dtest=ContactsPluginExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsPluginExample {
    @Test
    public void run() {
        AddressBook book = AddressBook.install();
        String zhang = book.addLocal(name("三", "张"), phone("13800000001", 2),
                row(Email.CONTENT_ITEM_TYPE, "data1", "zhangsan@example.com", "data2", 1));
        String li = book.contactOf(book.add("standin.account", "rider@example.com", name("雷", "李"),
                phone("13800000002", 2)));
        String han = book.addLocal(name("Meimei", "Han"), phone("13800000003", 3),
                row(Organization.CONTENT_ITEM_TYPE, "data1", "X318 Riders"));

        DartSide dart = new DartSide().attach(new ContactsPlugin());
        List<String> all = Arrays.asList("name", "phone", "email", "organization", "photo", "favorite");
        call(dart, "getContact", Map.of("id", zhang, "properties", all));
        call(dart, "queryContacts", Map.of("properties", List.of("phone"), "filter", Map.of("ids", List.of(zhang, han))));
        call(dart, "queryContacts", Map.of("properties", List.of("name"),
                "account", Map.of("name", "rider@example.com", "type", "standin.account")));
        call(dart, "updateContact", Map.of("contact", Map.of("id", zhang, "favorite", true,
                "phones", List.of(Map.of("number", "13900000009", "label", "work")),
                "photo", Map.of("primary", new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3}))));
        call(dart, "getContact", Map.of("id", zhang, "properties", all));
        call(dart, "updateContacts", Map.of("contacts", List.of(
                Map.of("id", li, "emails", List.of(Map.of("address", "lilei@example.com", "label", "work"))),
                Map.of("id", han, "notes", List.of(Map.of("note", "Leads the Sunday ride"))))));
        call(dart, "queryContacts", Map.of("properties", List.of("email", "note")));
        // Prints how an update is answered for the id "404", which none of the calls above
        // produced.
        call(dart, "updateContact", Map.of("contact", Map.of("id", "404", "notes", List.of())));
        call(dart, "deleteContact", Map.of("id", zhang));
        call(dart, "deleteContacts", Map.of("ids", List.of(li, han)));
        // Follows the deletes of all three added contacts, so the printed list shows which
        // contacts remain.
        call(dart, "queryContacts", Map.of("properties", List.of("name")));
    }

    /**
     * Prints only the argument keys, not their values; the reply is printed through
     * Reply.toString, which shows byte arrays by their size.
     */
    static void call(DartSide dart, String method, Map<String, Object> arguments) {
        System.out.println(method + " " + arguments.keySet() + " -> "
                + dart.call(ContactsPlugin.CHANNEL, method, arguments));
    }
}
