package contacts.channel;

import static examples.AddressBook.name;
import static examples.AddressBook.phone;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.contacts.ContactsPlugin;

import examples.AddressBook;
import examples.DartSide;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.contacts.ContactsProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class ContactWriteTest {
    /** The provider stand-in, noting each batch's size and each photo write; batch number failOn fails. */
    public static class RecordingProvider extends ContactsProviderStandIn {
        /**
         * Static because install receives only the provider class, so tests can reach the log only
         * through the class.
         */
        static final List<String> log = Collections.synchronizedList(new ArrayList<>());
        /**
         * Compared with the log's size after each batch entry, counting every entry since the last
         * clear. At 0 no batch fails.
         */
        static int failOn;

        @Override
        public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
                throws OperationApplicationException {
            log.add("batch " + operations.size());
            // Checked after the entry is added, so the refused batch still appears in the log, as
            // "batch 90" does in the failure test.
            if (log.size() == failOn) {
                throw new OperationApplicationException("provider refused");
            }
            return super.applyBatch(operations);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Only writes are logged, with the URI's second path segment; the batch test expects
            // "photo 3" for the third contact.
            if (mode.contains("w")) {
                log.add("photo " + uri.getPathSegments().get(1));
            }
            return super.openFile(uri, mode);
        }
    }

    AddressBook book;
    DartSide dart = new DartSide();

    void attach(Class<? extends ContactsProviderStandIn> provider) {
        RecordingProvider.log.clear();
        RecordingProvider.failOn = 0;
        book = AddressBook.install(provider);
        // Reuses the one DartSide per test instance but attaches a new plugin each time.
        dart.attach(new ContactsPlugin());
    }

    @Test
    public void updateContactWritesTheCarriedPartsAndThePhoto() {
        attach(ContactsProviderStandIn.class);
        String id = book.addLocal(name("三", "张"), phone("111", 2), phone("222", 2),
                AddressBook.row("vnd.android.cursor.item/note", "data1", "keep me"));
        // Carries favorite, name, phones and photo but no notes key, so the note row must survive.
        Map<String, Object> update = new HashMap<>(Map.of("id", id, "favorite", true,
                "name", Map.of("givenName", "四", "familyName", "张"),
                "phones", List.of(Map.of("number", "222", "label", "mobile"), Map.of("number", "333", "label", "work")),
                "photo", Map.of("primary", new byte[]{1, 2, 3})));
        assertNull(call("updateContact", Map.of("contact", update)).errorCode);

        Map<String, Object> c = get(id);
        assertEquals("张四", c.get("displayName"));
        // The phones are replaced as given: 111 is gone, and each number gets an empty
        // customLabel.
        assertEquals(List.of(Map.of("number", "222", "label", "mobile", "customLabel", ""),
                Map.of("number", "333", "label", "work", "customLabel", "")), c.get("phones"));
        assertEquals("parts the update doesn't carry stay", List.of(Map.of("note", "keep me")), c.get("notes"));
        assertEquals(Boolean.TRUE, c.get("favorite"));
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) ((Map<?, ?>) c.get("photo")).get("primary"));

        update = new HashMap<>(Map.of("id", id));
        // A photo key with a null value clears the photo. A HashMap is used because Map.of rejects
        // null values.
        update.put("photo", null);
        assertNull(call("updateContact", Map.of("contact", update)).errorCode);
        assertNull("photo cleared", get(id).get("photo"));
    }

    @Test
    public void updateContactAnswersMissingIdsAndHiddenContacts() {
        attach(ContactsProviderStandIn.class);
        // Bob's raw contact is in account "me", whose ungrouped contacts are then hidden, so the
        // update answers "Contact not found" although the raw contact exists.
        String hidden = book.contactOf(book.add("standin.account", "me", name("Bob", "Yu")));
        book.hideUngrouped("standin.account", "me");
        // A contact map with no id is refused with this message.
        assertEquals("Contact ID is required for update", call("updateContact", Map.of("contact", Map.of())).errorMessage);
        assertEquals("No raw contacts found for contact: 99",
                call("updateContact", Map.of("contact", Map.of("id", "99"))).errorMessage);
        assertEquals("Contact not found: " + hidden,
                call("updateContact", Map.of("contact", Map.of("id", hidden, "notes", List.of()))).errorMessage);
    }

    @Test
    public void updateContactsAppliesBatchesOfAtMost200ThenThePhotos() {
        attach(RecordingProvider.class);
        // With at most 200 operations a batch, two contacts' 90 phones make 180. Adding the third
        // would reach 270, so it goes alone in a batch of 90 instead of filling the first up to
        // 200. The one photo is written after both batches.
        List<Map<String, Object>> contacts = ninetyPhonesEach(3);
        // Cleared again because adding the contacts was itself logged as batches.
        RecordingProvider.log.clear();
        assertNull(call("updateContacts", Map.of("contacts", contacts)).errorCode);
        assertEquals(Arrays.asList("batch 180", "batch 90", "photo 3"), RecordingProvider.log);
        assertEquals(90, ((List<?>) get("3").get("phones")).size());
    }

    @Test
    public void updateContactsRefusesBeforeWritingAndStopsAtAFailedBatch() {
        attach(RecordingProvider.class);
        List<Map<String, Object>> contacts = ninetyPhonesEach(3);
        List<Map<String, Object>> withUnknown = new ArrayList<>(contacts);
        withUnknown.add(Map.of("id", "98"));
        withUnknown.add(Map.of("id", "99"));
        RecordingProvider.log.clear();
        // Both unknown ids are gathered and reported together before any batch is applied.
        assertEquals("No raw contacts found for contact(s): 98, 99",
                call("updateContacts", Map.of("contacts", withUnknown)).errorMessage);
        assertEquals("nothing written", List.of(), RecordingProvider.log);
        withUnknown = new ArrayList<>(contacts);
        withUnknown.add(Map.of()); // after a flushed batch
        assertEquals("Contact ID is required for update",
                call("updateContacts", Map.of("contacts", withUnknown)).errorMessage);
        assertEquals("nothing written", List.of(), RecordingProvider.log);

        // The log is empty after the refused calls, so the second batch, the third contact's 90
        // phones, throws.
        RecordingProvider.failOn = 2;
        DartSide.Reply reply = call("updateContacts", Map.of("contacts", contacts));
        assertEquals("Failed to apply batch: provider refused", reply.errorMessage);
        assertEquals("no photo after a failed batch", Arrays.asList("batch 180", "batch 90"), RecordingProvider.log);
        // The first batch's writes stay after the failure, while contact 3, created with only a
        // name, gets no phones.
        assertEquals("the first batch stays", 90, ((List<?>) get("1").get("phones")).size());
        assertEquals(0, ((List<?>) get("3").get("phones")).size());
    }

    @Test
    public void deleteContactAndDeleteContacts() {
        attach(ContactsProviderStandIn.class);
        String a = book.addLocal(name("Amy", "Zhou"));
        String b = book.addLocal(name("Bob", "Yu"));
        String c = book.contactOf(book.add("standin.account", "me", name("Cat", "Xu")));
        String d = book.addLocal(name("Dan", "Wu"));
        assertNull(call("deleteContact", Map.of("id", a)).errorCode);
        // Cat lives in an account and is deleted along with Bob, leaving only Dan after Amy's
        // single delete.
        assertNull(call("deleteContacts", Map.of("ids", List.of(b, c, 4))).errorCode);
        List<?> left = (List<?>) call("queryContacts", Map.of()).value;
        assertEquals(1, left.size());
        assertEquals(d, ((Map<?, ?>) left.get(0)).get("id"));
    }

    @Test
    public void unknownMethodsAndCallsThatFailAreAnswered() {
        attach(ContactsProviderStandIn.class);
        // An unknown method is answered notImplemented. A delete with no id and a non-numeric id
        // are both answered with code "ERROR".
        assertTrue(call("insertContact", Map.of()).notImplemented);
        assertEquals("ERROR", call("deleteContact", Map.of()).errorCode);
        assertEquals("ERROR", call("getContact", Map.of("id", "x1")).errorCode);
    }

    /** Contacts 1..n, each with a name; the update gives each 90 phones and the last a photo. */
    List<Map<String, Object>> ninetyPhonesEach(int n) {
        List<Map<String, Object>> contacts = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            String id = book.addLocal(name("Rider", String.valueOf(i)));
            List<Map<String, Object>> phones = new ArrayList<>();
            for (int p = 0; p < 90; p++) {
                // The numbers embed the contact's index and a three-digit counter, so all 270
                // differ. Only the last contact gets a photo, so the log shows one photo write
                // after the batches.
                phones.add(Map.of("number", "1380000" + i + String.format("%03d", p)));
            }
            Map<String, Object> contact = new HashMap<>(Map.of("id", id, "phones", phones));
            if (i == n) {
                contact.put("photo", Map.of("primary", new byte[]{9}));
            }
            contacts.add(contact);
        }
        return contacts;
    }

    /**
     * Returns the raw reply, unlike get, so tests can check error codes and messages.
     */
    DartSide.Reply call(String method, Map<String, Object> arguments) {
        return dart.call(ContactsPlugin.CHANNEL, method, arguments);
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> get(String id) {
        DartSide.Reply reply = call("getContact", Map.of("id", id,
                "properties", List.of("phone", "note", "favorite", "photo")));
        // Fails with the reply's text if reading the contact back was answered with an error.
        assertNull(reply.toString(), reply.errorCode);
        return (Map<String, Object>) reply.value;
    }
}
