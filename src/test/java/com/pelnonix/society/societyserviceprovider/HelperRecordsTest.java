/*
 * Walks the helper-record journeys that a security guard starts from the dashboard tiles. These
 * are creating a helper from a free card number with details, photo and document, storing partial
 * details and a police verification document, saving a helper's employment slots and listing
 * gifts, and a resident tagging a helper. Each test begins with a reset Backend and an installed
 * camera. Each step is checked twice: on the result screen's intent, whose "status" should be
 * "success", and on the records that the Backend keeps in its maids table, looked up by card
 * number or QR code. Shared steps such as opening a started screen, answering the camera and
 * waiting come from RecordsTestSteps.
 */
package com.pelnonix.society.societyserviceprovider;

import static com.pelnonix.society.societyserviceprovider.RecordsTestSteps.answerCamera;
import static com.pelnonix.society.societyserviceprovider.RecordsTestSteps.await;
import static com.pelnonix.society.societyserviceprovider.RecordsTestSteps.installCamera;
import static com.pelnonix.society.societyserviceprovider.RecordsTestSteps.nextStarted;
import static com.pelnonix.society.societyserviceprovider.RecordsTestSteps.open;
import static com.pelnonix.society.societyserviceprovider.RecordsTestSteps.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.HashMap;

import stubhost.backend.Backend;

/** Helper records from the dashboard tiles: new helper, partial details, PV upload, slots, gifts. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HelperRecordsTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.reset();
        // The camera is installed before every test because three of the journeys take photos
        // through answerCamera.
        installCamera();
    }

    /**
     * Builds the intent that a dashboard tile sends: role security_guard, society 101 and "Green
     * Meadows". Naming the screen class sets the component, so the intent can be passed straight
     * to buildActivity.
     */
    private static Intent tile(Class<?> screen) {
        return new Intent(RecordsTestSteps.app(), screen).putExtra("role", "security_guard")
                .putExtra("society_id", "101").putExtra("society_name", "Green Meadows");
    }

    /**
     * Types the card number and presses next. This is the first step shared by FetchCardNo,
     * PartialRegistration and FetchMaidDetailsByCardNo.
     */
    private static void enterCard(Activity screen, String cardNo) {
        ((EditText) screen.findViewById(R.id.card_no)).setText(cardNo);
        screen.findViewById(R.id.rellayout_next).performClick();
    }

    /**
     * Returns null while the card field shows no error, so await can poll until the server's
     * answer sets one.
     */
    private static String cardError(Activity screen) {
        CharSequence error = ((TextInputLayout) screen.findViewById(R.id.card_no_layout)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void newHelperIsCreatedWithCardDetailsAndPhoto() throws Exception {
        // incomingJSON carries the master skills Maid and Cook that the profession spinner offers.
        // The same string is expected back when the journey loops round at the end.
        Intent start = tile(FetchCardNo.class).putExtra("incomingJSON",
                "{\"data\":{\"master_skills\":[{\"skill\":\"Maid\"},{\"skill\":\"Cook\"}]}}");
        FetchCardNo fetch = Robolectric.buildActivity(FetchCardNo.class, start).setup().get();
        // Card 1001 already belongs to Lakshmi in the Backend data, so the screen stays put and
        // shows that name in the error.
        enterCard(fetch, "1001");
        await(() -> cardError(fetch) != null);
        assertEquals("Card No. 1001 is already given to Lakshmi", cardError(fetch));

        // Card 2001 is free, so this time the details form is started.
        enterCard(fetch, "2001");
        FillDetailsHelper form = open(nextStarted());
        ((EditText) form.findViewById(R.id.input_name)).setText("Meena");
        ((EditText) form.findViewById(R.id.input_address)).setText("Sector 4, Lane 2");
        ((EditText) form.findViewById(R.id.fathers_name)).setText("Raghu");
        form.findViewById(R.id.radio_private).performClick();
        form.findViewById(R.id.radio_ms).performClick();
        Spinner professions = form.findViewById(R.id.profession_spinner);
        // Robolectric's spinner hands no row view to the listener, so pick the row as a tap on it does.
        professions.getOnItemSelectedListener().onItemSelected(professions, professions, 2, 2);
        // Row 2, not row 0, is the row that yields "Maid" from this skill list; the stored
        // profession below confirms that the choice reached the server.
        assertEquals("Maid", form.profession);
        // Pressing next before any photo is taken only raises the toast checked below, and the
        // form stays open.
        form.findViewById(R.id.rellayout_next).performClick();
        assertEquals("Please take picture of the helper", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.maid_rel_layout).performClick();
        answerCamera(form);
        form.findViewById(R.id.rellayout_next).performClick();

        UploadHelperDocument upload = open(nextStarted());
        upload.findViewById(R.id.maid_rel_layout).performClick();
        answerCamera(upload);
        upload.findViewById(R.id.rellayout_next).performClick();
        // After the document upload, ResultHelperAdd is started with status "success".
        Intent result = nextStarted();
        assertEquals(ResultHelperAdd.class.getName(), result.getComponent().getClassName());
        assertEquals("success", result.getStringExtra("status"));

        // The new helper is stored under card 2001. helper_type "Private_Helper" comes from the
        // private radio button, and the photo URL ends in .jpg.
        JSONObject helper = Backend.find("maids", "card_no", "2001");
        assertEquals("Meena", helper.getString("maid_name"));
        assertEquals("Maid", helper.getString("profession"));
        assertEquals("Private_Helper", helper.getString("helper_type"));
        assertTrue(helper.getString("maid_pic_url").endsWith(".jpg"));
        assertTrue(helper.has("maid_doc_url"));

        // "Add Another Helper" goes back to the card number, which still has the professions.
        ResultHelperAdd done = open(result);
        done.findViewById(R.id.button_layout).performClick();
        FetchCardNo again = open(nextStarted());
        // The result screen starts FetchCardNo again with the same incomingJSON, so the skill list
        // survives the round trip unchanged.
        assertEquals(start.getStringExtra("incomingJSON"), again.incomingJSON);
    }

    @Test
    public void partialDetailsAndPvDocumentAreStoredForACard() throws Exception {
        // Partial registration runs through three camera screens in turn: photo, document and
        // address proof. Each one is answered and then moved on with next.
        PartialRegistration partial = Robolectric.buildActivity(PartialRegistration.class, tile(PartialRegistration.class)).setup().get();
        enterCard(partial, "3005");
        AddMaidPhoto photo = open(nextStarted());
        photo.findViewById(R.id.maid_rel_layout).performClick();
        answerCamera(photo);
        photo.findViewById(R.id.rellayout_next).performClick();
        AddMaidDoc doc = open(nextStarted());
        doc.findViewById(R.id.maid_rel_layout).performClick();
        answerCamera(doc);
        doc.findViewById(R.id.rellayout_next).performClick();
        AddMaidAddressProof proof = open(nextStarted());
        proof.findViewById(R.id.maid_rel_layout).performClick();
        answerCamera(proof);
        proof.findViewById(R.id.rellayout_next).performClick();
        Intent result = nextStarted();
        assertEquals(ResultPartialRegistration.class.getName(), result.getComponent().getClassName());
        assertEquals("success", result.getStringExtra("status"));
        // All three uploads are stored on card 3005 as .jpg URLs.
        JSONObject card = Backend.find("maids", "card_no", "3005");
        for (String key : new String[]{"maid_pic_url", "maid_doc_url", "maid_address_proof_url"})
            assertTrue(key, card.getString(key).endsWith(".jpg"));

        // A card with only partial details is no registered helper: no PV for it.
        FetchMaidDetailsByCardNo fetch = Robolectric.buildActivity(FetchMaidDetailsByCardNo.class,
                tile(FetchMaidDetailsByCardNo.class)).setup().get();
        enterCard(fetch, "3005");
        await(() -> cardError(fetch) != null);
        // Card 3005 has only partial details, so the lookup refuses it with this error and no PV
        // screen is started.
        assertEquals("No helper is registered with Card No. 3005", cardError(fetch));

        // Card 1002 is a registered helper, Sunita, so the PV screen opens with her name.
        enterCard(fetch, "1002");
        AddPVProof pv = open(nextStarted());
        assertEquals("Name: Sunita", ((android.widget.TextView) pv.findViewById(R.id.maid_name)).getText().toString());
        pv.findViewById(R.id.maid_rel_layout).performClick();
        answerCamera(pv);
        pv.findViewById(R.id.rellayout_next).performClick();
        Intent uploaded = nextStarted();
        assertEquals(ResultPVUpload.class.getName(), uploaded.getComponent().getClassName());
        assertEquals("success", uploaded.getStringExtra("status"));
        // The uploaded PV document is stored on card 1002 as maid_pv_url.
        assertTrue(Backend.find("maids", "card_no", "1002").getString("maid_pv_url").endsWith(".jpg"));
    }

    @Test
    public void slotsAreSavedAndGiftsListed() throws Exception {
        // The dashboard fetches the slots of the scanned pass and hands them on as "output".
        HashMap<String, String> ask = new HashMap<>();
        ask.put("society_id", "101");
        ask.put("society_name", "Green Meadows");
        ask.put("maid_qr_code", "maid-0001");
        ask.put("role", "security_guard");
        // The reply string is passed unchanged as the "output" extra, together with the QR code
        // maid-0001.
        String slots = post("https://backend.example/service/society/maid/slots", ask);
        MaidEmployment employment = Robolectric.buildActivity(MaidEmployment.class, tile(MaidEmployment.class)
                .putExtra("qr_code", "maid-0001").putExtra("output", slots)).setup().get();
        // The cook card sets the profession that is saved as "cook" in the employment record.
        employment.findViewById(R.id.cook_card).performClick();
        GridView grid = employment.findViewById(R.id.gridViewSlots);
        // Clicking the cells that the adapter builds for positions 7 and 8 selects two slots; the
        // first one saved is named "7am-8am".
        grid.getAdapter().getView(7, null, grid).performClick();
        grid.getAdapter().getView(8, null, grid).performClick();
        ((EditText) employment.findViewById(R.id.mobile_number)).setText("9200000001");
        employment.findViewById(R.id.layout_submit).performClick();
        // The screen finishes after the save, and only then are the stored slots read back.
        await(employment::isFinishing);
        JSONArray saved = Backend.find("maids", "maid_qr", "maid-0001").getJSONArray("slots");
        assertEquals(2, saved.length());
        assertEquals("7am-8am", saved.getJSONObject(0).getString("slot_name"));
        assertEquals("cook", Backend.find("maids", "maid_qr", "maid-0001").getJSONObject("employment").getString("profession"));

        HashMap<String, String> gifts = new HashMap<>();
        gifts.put("society_id", "101");
        gifts.put("maid_qr_code", "maid-0001");
        // The gift-list reply is handed to HelperGiftList as "gift_data". The reply has two
        // entries and leaves out "Kitchen mixer", so the screen shows exactly what the reply
        // holds.
        String list = post("https://portal.example/services/helpers/gift/list", gifts);
        HelperGiftList giftList = Robolectric.buildActivity(HelperGiftList.class,
                new Intent().putExtra("society_id", "101").putExtra("gift_data", list)).setup().get();
        RecyclerView rv = giftList.findViewById(R.id.rv);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertFalse(list.contains("Kitchen mixer"));
    }

    @Test
    public void residentTagsAHelperWithNameMobileAndPhoto() throws Exception {
        // The "tag_maid" journey checks the resident by email first, then confirms the resident's
        // details and then starts the scanner.
        ValidateUserAsResident validate = Robolectric.buildActivity(ValidateUserAsResident.class,
                tile(ValidateUserAsResident.class).putExtra("journey", "tag_maid")).setup().get();
        ((EditText) validate.findViewById(R.id.customer_email)).setText("neha@residents.example");
        validate.findViewById(R.id.rellayout_next).performClick();
        ConfirmResidentDetails confirm = open(nextStarted());
        confirm.findViewById(R.id.rellayout_next).performClick();
        // The scanner intent carries the resident's email and the address C-303 that the Backend
        // holds for that email.
        Intent scanner = nextStarted();
        assertEquals(MaidScanner.class.getName(), scanner.getComponent().getClassName());
        assertEquals("neha@residents.example", scanner.getStringExtra("email"));
        assertEquals("C-303", scanner.getStringExtra("address"));

        // What MaidScanner hands on once the pass is scanned and the server wants more details.
        Intent tag = new Intent(RecordsTestSteps.app(), TagHelper.class).putExtra("society_id", "101")
                .putExtra("society_name", "Green Meadows").putExtra("resident_email", "neha@residents.example")
                .putExtra("maid_qr_code", "maid-0002").putExtra("customer_address", "C-303")
                .putExtra("customer_name", "Neha Gupta").putExtra("output", "{\"data\":{\"bPromptForQuestion\":true}}");
        // bPromptForQuestion true in the output makes TagHelper ask for the helper's name, mobile
        // number and photo.
        TagHelper helper = Robolectric.buildActivity(TagHelper.class, tag).setup().get();
        ((EditText) helper.findViewById(R.id.input_name)).setText("Sunita Devi");
        ((EditText) helper.findViewById(R.id.input_mobile)).setText("9200000012");
        helper.findViewById(R.id.btnCapturePicture).performClick();
        answerCamera(helper);
        helper.findViewById(R.id.btn_submit_form).performClick();
        // The success check mark turns visible once the submit has gone through; after that the
        // stored record for maid-0002 is read.
        await(() -> helper.findViewById(R.id.checkSuccess).getVisibility() == android.view.View.VISIBLE);
        JSONObject maid = Backend.find("maids", "maid_qr", "maid-0002");
        assertEquals("Sunita Devi", maid.getString("maid_name"));
        // mail_to is checked with contains, because it may hold more than the resident's address.
        assertTrue(maid.getString("mail_to").contains("neha@residents.example"));
    }
}
