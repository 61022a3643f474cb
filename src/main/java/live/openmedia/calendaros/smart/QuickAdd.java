/*
 * Builds a quick-entry form for one detected money transaction, prefilled from a Bundle of extras,
 * and saves it by POSTing JSON to the app's API. showOverlay wraps the form from build in a system
 * overlay window and records it in the static overlay field, which hideOverlay clears and
 * detaches. The form closes itself only through its Host, after Ignore, More or a successful save.
 * Save checks the amount with parseMinor, builds a body keyed by idempotencyKey, and runs post on
 * a worker thread. It then returns to the main looper to store trust and the remembered note, or
 * to show the error.
 */
package live.openmedia.calendaros.smart;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import live.openmedia.calendaros.MainActivity;
import live.openmedia.calendaros.R;
import live.openmedia.calendaros.SecureStorePlugin;

import org.json.JSONObject;

/**
 * The quick capture form for a detected transaction. It is either drawn as a
 * floating overlay via {@link #showOverlay}, or built with {@link #build} and
 * placed by any {@link Host}.
 *
 * <p>"More" opens the full editor with the fields pre-filled.
 */
public final class QuickAdd {
  /**
   * The wrapper view currently attached to the window manager, or null. It is static, so every
   * caller in the process shares it. showOverlay calls hideOverlay before adding, so at most one
   * panel is tracked at a time.
   */
  private static View overlay;

  private QuickAdd() {}

  /**
   * The owner of a built form. close is called after Ignore, after More, and after a save the
   * server accepted.
   */
  public interface Host {
    /** Tear the surface away. */
    void close();
  }

  /** Closed sets of values the form can send. */
  private static final List<String> EXPENSE_CATS =
      Arrays.asList(
          "food",
          "groceries",
          "transport",
          "fuel",
          "shopping",
          "bills",
          "health",
          "entertainment",
          "travel",
          "subscriptions",
          "other");
  /**
   * Used instead of EXPENSE_CATS when the transaction is a credit, which changes both the chips
   * shown and the categories that a recalled value may restore.
   */
  private static final List<String> INCOME_CATS =
      Arrays.asList("salary", "investments", "gifts", "other");
  /**
   * A "method" extra is sent as paymentMethod only when it appears in this list, and only for
   * expenses.
   */
  private static final List<String> METHODS =
      Arrays.asList(
          "upi", "card", "credit_card", "netbanking", "cash", "wallet", "bank_transfer", "cheque",
          "other");

  // ─── floating panel ─────────────────────────────────────────────────────────

  public static boolean canFloat(Context context) {
    // The same check gates showOverlay, so a false result here means showOverlay returns false
    // without touching the window manager.
    return Settings.canDrawOverlays(context);
  }

  /**
   * Draw the panel over whatever is on screen.
   *
   * <p>Returns {@code false} when the permission is missing or the window could
   * not be added, so the caller can fall back to launching an activity.
   */
  @SuppressLint("ClickableViewAccessibility")
  public static boolean showOverlay(Context context, Bundle extras) {
    if (!canFloat(context)) {
      return false;
    }
    // The application context is used for the window manager, for the views and for hideOverlay,
    // so the panel does not hold on to the caller's context.
    Context app = context.getApplicationContext();
    WindowManager windows = app.getSystemService(WindowManager.class);

    try {
      // Replacing, not stacking: a second capture should overwrite the first
      // rather than leave two panels half over each other.
      hideOverlay(app);

      // TYPE_APPLICATION_OVERLAY is the overlay type from Android O on; older releases take
      // TYPE_PHONE.
      int type =
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
              ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
              : WindowManager.LayoutParams.TYPE_PHONE;
      WindowManager.LayoutParams params =
          new WindowManager.LayoutParams(
              WindowManager.LayoutParams.MATCH_PARENT,
              WindowManager.LayoutParams.WRAP_CONTENT,
              type,
              // NOT_FOCUSABLE: the keyboard stays with the app underneath until a field is touched.
              // NOT_TOUCH_MODAL: taps outside the panel still reach the app.
              WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                  | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
              PixelFormat.TRANSLUCENT);
      // Centred on screen; with WRAP_CONTENT height, the panel is only as tall as the form.
      params.gravity = Gravity.CENTER;
      // Pan rather than hide when the keyboard opens.
      params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;

      // The host only closes the panel while it is still the current overlay,
      // not a newer one that has replaced it.
      final View[] holder = new View[1];
      // holder[0] is set later (after build, which needs this host), so the lambda reads it
      // through the array. The identity check means a late close from a replaced panel leaves the
      // newer one alone.
      Host host =
          () -> {
            // Example: panel A is replaced by panel B, then A's save finishes and calls close.
            // holder[0] is A's wrap and overlay is B's wrap, so nothing is removed.
            if (holder[0] != null && holder[0] == QuickAdd.overlay) {
              hideOverlay(app);
            }
          };
      // The form is built with the application context, so its dark-mode check reads the
      // application's configuration.
      View surface = build(app, extras, host);
      int pad = dp(app, 14);
      LinearLayout wrap = new LinearLayout(app);
      wrap.setPadding(pad, pad, pad, pad);
      wrap.addView(surface, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT));
      // Set before any listener can fire, so the host's identity check sees the real wrapper.
      holder[0] = wrap;

      // The first touch on a field makes the window focusable, so the keyboard
      // can reach it.
      View.OnTouchListener keepAlive =
          (v, e) -> {
            // Only the first ACTION_DOWN while the flag is still set updates the window; later
            // touches see the flag cleared and skip it. Returning false lets the EditText still
            // handle the touch and take focus. The flag is never set again, so the window stays
            // focusable until it is removed.
            if (e.getAction() == MotionEvent.ACTION_DOWN
                && (params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0) {
              params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
              try {
                windows.updateViewLayout(wrap, params);
              } catch (RuntimeException ignored) {
              }
            }
            return false;
          };
      // Relies on build tagging the three inputs "amount", "title" and "what"; the tags in fields
      // must stay in step with those in build.
      for (EditText f : fields(surface)) {
        f.setOnTouchListener(keepAlive);
      }

      // overlay is assigned only after addView succeeds; if addView throws, the catch resets it to
      // null.
      windows.addView(wrap, params);
      QuickAdd.overlay = wrap;
      return true;
    } catch (RuntimeException e) {
      // A rejected window must read as "no overlay" so the caller falls back
      // to the activity.
      QuickAdd.overlay = null;
      return false;
    }
  }

  /**
   * The field is cleared before removeView, so a second call is a no-op even when removal throws.
   */
  static void hideOverlay(Context context) {
    View current = overlay;
    overlay = null;
    if (current == null) {
      return;
    }
    try {
      context
          .getApplicationContext()
          .getSystemService(WindowManager.class)
          .removeView(current);
    } catch (RuntimeException ignored) {
      // Already detached.
    }
  }

  /**
   * Looks the inputs up by the tags build gives them, in the order amount, title, note.
   */
  private static List<EditText> fields(View panel) {
    return Arrays.asList(
        panel.findViewWithTag("amount"),
        panel.findViewWithTag("title"),
        panel.findViewWithTag("what"));
  }

  // ─── the surface ────────────────────────────────────────────────────────────

  public static View build(Context context, Bundle extras, Host host) {
    // Strings come from the localized context, while views and resources such as dimensions use
    // the context passed in.
    Context localized = SmartPrefs.localized(context);
    // Night mode is read from the uiMode bits and picks one of two colour sets for the whole form.
    boolean dark =
        (context.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
            == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    int bg = dark ? 0xFF1E1C19 : 0xFFFFFFFF;
    int fg = dark ? 0xFFF2EEE6 : 0xFF1E1C19;
    int dim = dark ? 0xFFB5AE9F : 0xFF6B655A;
    int field = dark ? 0xFF2B2824 : 0xFFF3F0EA;
    int accent = dark ? 0xFFD9B45A : 0xFF6B5B1E;

    // Defaults: a missing "debit" means expense, a missing amount is 0, a missing or empty
    // currency is "INR", and a missing or empty date is today as yyyy-MM-dd. The date uses ASCII
    // digits (Locale.ROOT) and the default time zone.
    boolean debit = extras.getBoolean("debit", true);
    long minor = extras.getLong("amountMinor", 0L);
    String currency = orElse(extras.getString("currency"), "INR");
    String merchant = extras.getString("merchant");
    String bank = extras.getString("bank");
    String date =
        orElse(
            extras.getString("date"),
            new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()));

    LinearLayout panel = new LinearLayout(context);
    panel.setOrientation(LinearLayout.VERTICAL);
    int pad = dp(context, 18);
    panel.setPadding(pad, pad, pad, dp(context, 12));
    GradientDrawable card = new GradientDrawable();
    card.setColor(bg);
    card.setCornerRadius(dp(context, 20));
    panel.setBackground(card);
    panel.setElevation(dp(context, 12));

    panel.addView(
        text(
            context,
            localized.getString(
                debit ? R.string.quick_title_expense : R.string.quick_title_income),
            18,
            fg,
            true));
    // The formatted amount shown in the subtitle; the editable field below holds the plain number
    // instead.
    String human = TransactionNotifier.money(minor, currency);
    // The variant without a bank is chosen when no "bank" extra is present.
    String heading =
        bank == null
            ? localized.getString(
                debit ? R.string.smart_tx_debited : R.string.smart_tx_credited, human)
            : localized.getString(
                debit ? R.string.smart_tx_debited_from : R.string.smart_tx_credited_to,
                human,
                bank);
    TextView subtitle = text(context, heading + "  ·  " + date, 13, dim, false);
    subtitle.setPadding(0, dp(context, 2), 0, dp(context, 12));
    panel.addView(subtitle);

    EditText amount = input(context, localized.getString(R.string.quick_amount), fg, dim, field);
    amount.setTag("amount");
    amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    // Prefill as a plain decimal: 12500 shows "125", 125050 shows "1250.50".
    amount.setText(plain(minor));
    amount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
    amount.setTypeface(Typeface.DEFAULT_BOLD);
    panel.addView(amount);

    EditText title =
        input(context, localized.getString(R.string.quick_title_hint), fg, dim, field);
    title.setTag("title");
    title.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    title.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    // The merchant, made readable, or the bank when the merchant is missing or "unknown"; with
    // neither, the field stays empty and shows its hint.
    String suggested = titleOf(merchant, bank);
    if (suggested != null) {
      title.setText(suggested);
    }
    panel.addView(title, margin(context, LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT, 8));

    // What was typed before for this place and amount, used to prefill the note
    // and the category.
    JSONObject precedent = SmartPrefs.recallTag(context, debit, minor, suggested);
    // Free-text note; a remembered one replaces the empty field but not the hint text.
    EditText what =
        input(
            context,
            localized.getString(
                debit ? R.string.quick_what_expense : R.string.quick_what_income),
            fg,
            dim,
            field);
    what.setTag("what");
    what.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    what.setImeOptions(EditorInfo.IME_ACTION_DONE);
    // An entry without "tag" prefills an empty string.
    if (precedent != null) {
      what.setText(precedent.optString("tag", ""));
    }
    panel.addView(what, margin(context, LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT, 8));

    // Category chips; tapping the picked one again clears it.
    final String[] picked = {"uncategorized"};
    // The null fallback makes a precedent without "cat" leave the form uncategorized.
    String priorCategory = precedent == null ? null : precedent.optString("cat", null);
    LinearLayout chips = new LinearLayout(context);
    chips.setOrientation(LinearLayout.HORIZONTAL);
    List<String> cats = debit ? EXPENSE_CATS : INCOME_CATS;
    // Every chip is kept, so any chip's click can restyle all of them and exactly one, or none, is
    // highlighted.
    final TextView[] chipViews = new TextView[cats.size()];
    for (int i = 0; i < cats.size(); i++) {
      String cat = cats.get(i);
      TextView chip = text(context, label(localized, cat), 13, fg, false);
      chip.setPadding(dp(context, 12), dp(context, 7), dp(context, 12), dp(context, 7));
      LinearLayout.LayoutParams lp =
          new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      lp.rightMargin = dp(context, 6);
      chipViews[i] = chip;
      chip.setOnClickListener(
          v -> {
            // Toggle: with "food" picked, tapping food goes back to "uncategorized" and tapping
            // fuel picks fuel. The loop then highlights only the chip equal to picked[0].
            picked[0] = picked[0].equals(cat) ? "uncategorized" : cat;
            for (int j = 0; j < cats.size(); j++) {
              chipStyle(context, chipViews[j], cats.get(j).equals(picked[0]), fg, field, accent);
            }
          });
      chipStyle(context, chip, false, fg, field, accent);
      chips.addView(chip, lp);
    }
    // A recalled category is applied only if it belongs to the current list, so "salary" recalled
    // for a debit is ignored.
    if (priorCategory != null && cats.contains(priorCategory)) {
      picked[0] = priorCategory;
      chipStyle(context, chipViews[cats.indexOf(priorCategory)], true, fg, field, accent);
    }
    HorizontalScrollView chipScroll = new HorizontalScrollView(context);
    chipScroll.setHorizontalScrollBarEnabled(false);
    chipScroll.addView(chips);
    panel.addView(chipScroll, margin(context, LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT, 10));

    // Trust is offered only when auto-save is on and the source isn't trusted
    // yet; checked by default.
    String trustKey = extras.getString("trustKey");
    // Without a trustLabel extra, the checkbox text shows the raw trust key.
    String trustLabel = orElse(extras.getString("trustLabel"), trustKey);
    final CheckBox trust;
    // All three must hold: a key was given, the "autoSave" preference is on, and the source is not
    // yet trusted. Otherwise trust is null and the save path skips trusting.
    if (trustKey != null && SmartPrefs.get(context, "autoSave")
        && !SmartPrefs.isTrusted(context, trustKey)) {
      trust = new CheckBox(context);
      // Keys starting with "upi:" get the UPI wording; all others get the SMS wording.
      trust.setText(
          localized.getString(
              trustKey.startsWith("upi:")
                  ? R.string.quick_always_upi
                  : R.string.quick_always_sms,
              trustLabel));
      trust.setTextColor(fg);
      trust.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
      trust.setChecked(true);
      trust.setButtonTintList(ColorStateList.valueOf(accent));
      panel.addView(trust, margin(context, LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT, 8));
    } else {
      trust = null;
    }

    // Hidden until show() puts a message in it; Save hides it again before each attempt.
    TextView error = text(context, "", 13, 0xFFC0392B, false);
    error.setPadding(0, dp(context, 8), 0, 0);
    error.setVisibility(View.GONE);
    panel.addView(error);

    LinearLayout row = new LinearLayout(context);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    Button ignore = button(context, localized.getString(R.string.smart_tx_ignore), dim, false, accent);
    Button more = button(context, localized.getString(R.string.quick_more), accent, false, accent);
    Button save = button(context, localized.getString(R.string.quick_save), Color.WHITE, true, accent);
    row.addView(ignore);
    row.addView(more);
    row.addView(save);
    panel.addView(row, margin(context, LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT, 10));

    // 0 means no notification is tied to this form, so none is cancelled on dismiss.
    int notificationId = extras.getInt("notificationId", 0);
    // Shared by Ignore and a successful save: cancel the matching notification first, then let the
    // host close the surface.
    Runnable dismiss =
        () -> {
          if (notificationId != 0) {
            context.getSystemService(NotificationManager.class).cancel(notificationId);
          }
          host.close();
        };
    ignore.setOnClickListener(v -> dismiss.run());

    // Opens the full editor with what has been typed so far.
    more.setOnClickListener(
        v -> {
          // NEW_TASK lets this start from a non-activity context such as the overlay's application
          // context. putExtras copies every original extra, then the typed values override them.
          // An unparsable amount keeps the original amountMinor; any parsable one, even zero,
          // replaces it.
          Intent open =
              new Intent(context, MainActivity.class)
                  .setAction(TransactionNotifier.ACTION_ADD)
                  .addFlags(
                      Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                  .putExtras(extras);
          Long typed = parseMinor(amount.getText().toString());
          if (typed != null) {
            open.putExtra("amountMinor", typed.longValue());
          }
          String name = title.getText().toString().trim();
          if (!name.isEmpty()) {
            open.putExtra("merchant", name);
          }
          context.startActivity(open);
          // The form is closed as soon as the editor is launched, without saving or cancelling the
          // notification.
          host.close();
        });

    save.setOnClickListener(
        v -> {
          // Zero, negative and unparsable amounts are all refused.
          Long typed = parseMinor(amount.getText().toString());
          // "abc", "0" and "-5" all fail here; "-5" parses to -500 and fails on the sign.
          if (typed == null || typed <= 0) {
            show(error, localized.getString(R.string.quick_bad_amount));
            return;
          }
          String name = title.getText().toString().trim();
          // An empty title falls back to the bank, then to the localized expense or income title.
          if (name.isEmpty()) {
            name = bank != null ? bank : localized.getString(
                debit ? R.string.quick_title_expense : R.string.quick_title_income);
          }
          String finalTitle = name;
          String tag = what.getText().toString().trim();
          // Notes are clamped to 500 characters.
          String finalTag = tag.length() > 500 ? tag.substring(0, 500) : tag;
          // Checked after the amount, so a bad amount is reported before a missing sign-in.
          String api = SmartPrefs.apiBase(context);
          String session = SecureStorePlugin.read(context, "session");
          // Both an API base and a stored session are needed; with either missing, nothing is sent
          // and the sign-in message is shown.
          if (api == null || api.isEmpty() || session == null) {
            // Not an error to retry - it needs sign-in.
            show(error, localized.getString(R.string.quick_sign_in));
            return;
          }
          // Disabled while the request is in flight and re-enabled only on a failed result.
          save.setEnabled(false);
          save.setText(localized.getString(R.string.quick_saving));
          error.setVisibility(View.GONE);
          JSONObject body = new JSONObject();
          final String path;
          try {
            body.put("amountMinor", typed.longValue());
            body.put("currency", currency);
            // The description is clamped to 200 characters, while the idempotency key is built
            // from the full title.
            body.put("description", finalTitle.length() > 200 ? finalTitle.substring(0, 200) : finalTitle);
            body.put("date", date);
            // Deterministic, so a second tap can't save the entry twice.
            body.put(
                "idempotencyKey",
                idempotencyKey(extras.getString("key"), typed, date, finalTitle, bank));
            // An empty note is left out of the body rather than sent as "".
            if (!finalTag.isEmpty()) {
              body.put("notes", finalTag);
            }
            // Expenses go to the expenses endpoint with their category, including "uncategorized";
            // income goes to the income endpoint.
            if (debit) {
              path = "/api/money/expenses";
              body.put("type", "personal");
              body.put("kind", "expense");
              body.put("category", picked[0]);
              String method = extras.getString("method");
              if (method != null && METHODS.contains(method)) {
                body.put("paymentMethod", method);
              }
            } else {
              // Income carries no type, kind or payment method.
              path = "/api/money/income";
              // Omitted rather than sent as "uncategorized".
              if (!"uncategorized".equals(picked[0])) {
                body.put("category", picked[0]);
              }
            }
          } catch (Exception e) {
            // JSONObject.put throws only a checked JSONException, which here ends the handler
            // without sending.
            return;
          }
          // Trailing slashes are stripped from the base, so a base ending in "//" still yields a
          // single slash before the path.
          String url = api.replaceAll("/+$", "") + path;
          final Handler mainThread = new Handler(Looper.getMainLooper());
          // The network call runs off the main thread, where Android disallows it. Views are
          // touched only in the Runnable posted back to the main looper.
          Thread poster =
              new Thread(
                  () -> {
                    String result = post(url, session, body.toString(), localized);
                    mainThread.post(
                        () -> {
                          // null from post means a 2xx response; any string is the message to
                          // show.
                          if (result == null) {
                            if (trust != null && trust.isChecked()) {
                              SmartPrefs.trust(context, trustKey, trustLabel);
                            }
                            // Remember the tag against the band, for recall.
                            SmartPrefs.rememberTag(
                                context, debit, typed, finalTitle, finalTag, picked[0]);
                            Toast.makeText(
                                    context,
                                    localized.getString(
                                        debit
                                            ? R.string.quick_saved_expense
                                            : R.string.quick_saved_income),
                                    Toast.LENGTH_SHORT)
                                .show();
                            // Trust and the remembered note are written before dismissing, and
                            // only after the server accepted the entry.
                            dismiss.run();
                            return;
                          }
                          // The button is restored so the user can retry; the idempotency key
                          // keeps a retry of the same entry from saving it twice.
                          save.setEnabled(true);
                          save.setText(localized.getString(R.string.quick_save));
                          show(error, result);
                        });
                  });
          poster.start();
        });
    return panel;
  }

  // ─── transport ──────────────────────────────────────────────────────────────

  /**
   * POST the entry. Returns {@code null} when it landed, otherwise a
   * human-readable reason to put in front of the user.
   */
  static String post(String url, String session, String body, Context context) {
    // Returns null only on a 2xx status. Every other path returns a user-facing string: sign-in
    // for 401, the server's message, a generic failure, or offline for any exception.
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      // At most 12 seconds to connect and 15 seconds per read, in milliseconds.
      connection.setConnectTimeout(12_000);
      connection.setReadTimeout(15_000);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("content-type", "application/json");
      connection.setRequestProperty("accept", "application/json");
      // The stored session is sent as a bearer token.
      connection.setRequestProperty("authorization", "Bearer " + session);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
      // getResponseCode sends the request and waits for the status; network failures throw here
      // and end in the offline message.
      int status = connection.getResponseCode();
      // Any status from 200 to 299 counts as saved.
      if (status >= 200 && status < 300) {
        return null;
      }
      if (status == 401) {
        return context.getString(R.string.quick_sign_in);
      }
      // Pull the server's own sentence rather than an HTTP code the user
      // cannot act on.
      InputStream errIn = connection.getErrorStream();
      // getErrorStream can be null, for example when the server sent no body; that goes straight
      // to the generic message.
      if (errIn != null) {
        // A single read of up to 4096 bytes. If that chunk is not complete JSON, parsing throws
        // and the generic message is used.
        byte[] buf = new byte[4096];
        int read = errIn.read(buf);
        if (read > 0) {
          try {
            JSONObject json = new JSONObject(new String(buf, 0, read, StandardCharsets.UTF_8));
            JSONObject err = json.optJSONObject("error");
            // Prefers a nested {"error":{"message":...}} and otherwise reads a top-level
            // "message"; if "error" is an object without a message, the top level is not
            // consulted.
            String message =
                err != null ? err.optString("message", null) : json.optString("message", null);
            if (message != null && !message.isEmpty()) {
              return message;
            }
          } catch (Exception ignored) {
            // Fall through to the generic line.
          }
        }
      }
      // Reached for non-2xx, non-401 statuses with no usable message.
      return context.getString(R.string.quick_failed);
    } catch (Exception e) {
      // Offline, DNS, TLS, timeout - reported as a sentence instead of a crash.
      return context.getString(R.string.quick_offline);
    } finally {
      // Runs on every path, including the early returns.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * The key this entry writes under: the detector's key when there is one,
   * otherwise one derived from amount, date, title and bank. At most 60
   * characters.
   */
  static String idempotencyKey(
      String detectedKey, long minor, String date, String title, String bank) {
    // With no detector key the key is derived. Example: minor 125050, title "Corner Cafe", no bank
    // gives who "cornercafe_" and "det-125050-" + date + "-cornercafe_". who is capped at 24
    // characters and the whole key at 60.
    if (detectedKey == null || detectedKey.isEmpty()) {
      String who = ((title == null ? "" : title) + "_" + (bank == null ? "" : bank))
          .toLowerCase(Locale.ROOT)
          .replaceAll("[^a-z0-9_]+", "");
      String raw = "det-" + minor + "-" + date + "-" + (who.length() > 24 ? who.substring(0, 24) : who);
      return raw.length() > 60 ? raw.substring(0, 60) : raw;
    }
    // The detector key is stripped to letters, digits, "_" and "-", then padded with '0' to at
    // least 8 characters: "ab" gives "det-ab", padded to "det-ab00".
    StringBuilder key = new StringBuilder("det-" + detectedKey.replaceAll("[^A-Za-z0-9_-]+", ""));
    while (key.length() < 8) {
      key.append('0');
    }
    return key.length() > 60 ? key.substring(0, 60) : key.toString();
  }

  // ─── helpers ────────────────────────────────────────────────────────────────

  /**
   * The merchant as a title, unless it is missing or "unknown"; then the bank,
   * or null.
   */
  static String titleOf(String merchant, String bank) {
    // The merchant is trimmed before the emptiness and "unknown" checks, and "unknown" is matched
    // in any case. An empty bank counts as missing.
    if (merchant != null && !merchant.trim().isEmpty() && !"unknown".equalsIgnoreCase(merchant.trim())) {
      return readable(merchant);
    }
    return bank != null && !bank.isEmpty() ? bank : null;
  }

  /**
   * A bare handle like "name@bank" becomes a capitalised name; anything
   * else, such as a title with spaces, is left as the SMS worded it.
   */
  static String readable(String merchant) {
    String m = merchant.trim();
    int at = m.indexOf('@');
    // at <= 0 covers both no '@' and a leading '@'; any value containing a space is returned
    // trimmed but otherwise unchanged.
    if (at <= 0 || m.contains(" ")) {
      return m;
    }
    // Dots, underscores, digits and dashes become spaces: "corner.store42@bank" gives the handle
    // "corner store".
    String handle = m.substring(0, at).replaceAll("[._0-9-]+", " ").trim();
    // A handle shorter than two characters after cleaning, such as from "7@x", keeps the trimmed
    // original.
    if (handle.length() < 2) {
      return m;
    }
    StringBuilder out = new StringBuilder();
    // Splitting on runs of spaces means no empty word reaches charAt(0); each word gets its first
    // letter upper-cased, so "corner store" becomes "Corner Store".
    for (String word : handle.split(" +")) {
      if (out.length() > 0) {
        out.append(' ');
      }
      out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
    }
    return out.toString();
  }

  /** "1,250.5" -> minor units, or null when it isn't a number. */
  static Long parseMinor(String raw) {
    try {
      // Commas are dropped before parsing: "1,250.5" becomes 1250.5, then 125050 after moving the
      // point two places.
      String cleaned = raw.replace(",", "").trim();
      if (cleaned.isEmpty()) {
        return null;
      }
      // HALF_UP rounds beyond two decimals: "0.005" gives 0.5, then 1. BigDecimal also accepts a
      // sign and exponents, so "-5" gives -500 and "1e3" gives 100000.
      return new BigDecimal(cleaned)
          .movePointRight(2)
          // longValueExact, not longValue: an amount too large must be
          // refused, not silently become a different amount.
          .setScale(0, RoundingMode.HALF_UP)
          .longValueExact();
    } catch (Exception ignored) {
      // NumberFormatException and ArithmeticException (overflow, malformed).
      return null;
    }
  }

  private static String plain(long minor) {
    // Whole amounts show without decimals (12500 to "125"); others keep two places (125050 to
    // "1250.50", -150 to "-1.50").
    if (minor % 100 == 0) {
      return String.valueOf(minor / 100);
    }
    return BigDecimal.valueOf(minor).movePointLeft(2).toPlainString();
  }

  /**
   * Looks up a string resource named quick_cat_ followed by the category. An id of 0 means no such
   * resource, and the raw category is shown.
   */
  private static String label(Context context, String category) {
    int id =
        context.getResources().getIdentifier(
            "quick_cat_" + category, "string", context.getPackageName());
    return id == 0 ? category : context.getString(id);
  }

  private static void show(TextView view, String message) {
    view.setText(message);
    view.setVisibility(View.VISIBLE);
  }

  /**
   * Empty counts as missing, so an empty extra also takes the fallback.
   */
  private static String orElse(String value, String fallback) {
    return value == null || value.isEmpty() ? fallback : value;
  }

  /**
   * Converts density-independent pixels to whole pixels for this display, rounded to the nearest
   * integer.
   */
  static int dp(Context context, int dp) {
    return Math.round(
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
  }

  private static TextView text(Context context, String value, int sp, int color, boolean bold) {
    TextView view = new TextView(context);
    view.setText(value);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    view.setTextColor(color);
    if (bold) {
      view.setTypeface(Typeface.DEFAULT_BOLD);
    }
    return view;
  }

  private static EditText input(Context context, String hint, int fg, int dim, int fill) {
    EditText view = new EditText(context);
    view.setHint(hint);
    view.setSingleLine(true);
    view.setTextColor(fg);
    view.setHintTextColor(dim);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    int p = dp(context, 12);
    view.setPadding(p, dp(context, 10), p, dp(context, 10));
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(fill);
    bg.setCornerRadius(dp(context, 12));
    view.setBackground(bg);
    return view;
  }

  /**
   * A new rounded background for each call. Picked chips use the accent colour with white text;
   * others use the field fill with the foreground colour.
   */
  private static void chipStyle(
      Context context, TextView chip, boolean on, int fg, int off, int accent) {
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(on ? accent : off);
    bg.setCornerRadius(dp(context, 16));
    chip.setBackground(bg);
    chip.setTextColor(on ? Color.WHITE : fg);
  }

  /**
   * Both minimum-height setters are called because TextView and View each keep their own minimum.
   * Clearing the state list animator removes the default press elevation. Filled buttons get the
   * accent background; others are transparent.
   */
  private static Button button(Context context, String label, int color, boolean filled, int accent) {
    Button view = new Button(context);
    view.setText(label);
    view.setAllCaps(false);
    view.setTextColor(color);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    view.setMinHeight(dp(context, 40));
    view.setMinimumHeight(dp(context, 40));
    view.setStateListAnimator(null);
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(filled ? accent : Color.TRANSPARENT);
    bg.setCornerRadius(dp(context, 20));
    view.setBackground(bg);
    view.setPadding(dp(context, 18), 0, dp(context, 18), 0);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        dp(context, 40));
    lp.leftMargin = dp(context, 4);
    view.setLayoutParams(lp);
    return view;
  }

  /**
   * Layout params with a top margin given in dp, used to space the form's rows.
   */
  private static LinearLayout.LayoutParams margin(Context context, int width, int height, int top) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
    lp.topMargin = dp(context, top);
    return lp;
  }
}
