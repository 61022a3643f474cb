/*
 * Filters incoming SMS broadcasts down to likely bank transactions. It checks the action and the
 * smsDetection preference, classifies the sender, joins the multipart body and parses it. It then
 * builds a trust origin and passes everything to TransactionNotifier.handle with a goAsync token.
 */
package live.openmedia.calendaros.smart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Receives incoming SMS and hands bank transactions to {@link TransactionNotifier}.
 * Every early exit leaves the broadcast fully handled; the working path keeps it
 * alive to finish the notification.
 */
public class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) return;
        if (!SmartPrefs.get(context, "smsDetection")) return;
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        // The sender is read from the first part only, so a null or empty array, or a null first
        // part, ends handling here.
        if (parts == null || parts.length == 0 || parts[0] == null) return;

        String sender = parts[0].getOriginatingAddress();
        // Personal and promotional senders are skipped.
        BankRegistry.SenderKind kind = BankRegistry.classify(sender);
        if (kind == BankRegistry.SenderKind.PERSONAL
                || kind == BankRegistry.SenderKind.PROMOTIONAL) return;

        // Multipart messages arrive as several parts, and their bodies are joined in order,
        // skipping null parts and null bodies.
        StringBuilder full = new StringBuilder();
        for (SmsMessage part : parts) {
            if (part != null && part.getMessageBody() != null) full.append(part.getMessageBody());
        }
        String body = full.toString();
        TransactionParser.Result result = TransactionParser.parse(body);
        if (result.transaction == null) return;
        // Unknown business senders must also use bank/card vocabulary.
        if (kind == BankRegistry.SenderKind.UNKNOWN_BUSINESS
                && !TransactionParser.hasBankEvidence(body)) return;

        String bank = BankRegistry.bankForSender(sender);
        // Falls back to a bank name found in the text when the sender header maps to no bank.
        if (bank == null) bank = BankRegistry.bankInText(body);
        String origin = BankRegistry.header(sender);
        // The label reads "bank (header)" when a bank is known, otherwise just the header; only
        // KNOWN_BANK senders are marked as vouched for.
        TransactionNotifier.Origin trustOrigin = new TransactionNotifier.Origin("sms:" + origin, bank != null
                ? bank + " (" + origin + ")" : origin, kind == BankRegistry.SenderKind.KNOWN_BANK);

        // goAsync() is called last, after every early return, so only this path leaves a broadcast
        // that TransactionNotifier must finish.
        TransactionNotifier.handle(context, "sms", result.transaction, bank,
                SmartPrefs.messageKey(sender, body, result.transaction),
                System.currentTimeMillis(), goAsync(), trustOrigin);
    }
}
