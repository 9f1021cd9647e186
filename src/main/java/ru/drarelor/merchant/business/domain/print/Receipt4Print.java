/*
 * Moves a fiscal receipt between screens as its own JSON text. toString writes the object with the
 * shared JsonMapper, and writeToParcel puts that string into the Parcel. CREATOR reads the string
 * back with the same mapper, so the fields the Parcel keeps are those that survive the JSON round
 * trip. Fields that are null are left out of that text. The date goes through DateSerializer on
 * the way out and DateDeserializer on the way back, so both must agree on one format.
 */
package ru.drarelor.merchant.business.domain.print;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.connector.JsonMapper;
import ru.drarelor.merchant.business.domain.DateDeserializer;
import ru.drarelor.merchant.business.domain.DateSerializer;

/**
 * A fiscal receipt to print: seller, items, VAT and the OFD lines. It travels between screens as
 * its JSON text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Receipt4Print implements Parcelable {
    @JsonProperty("Company")
    public String company;
    @JsonProperty("CompanyAddress")
    public String companyAddress;
    @JsonProperty("Phone")
    public String phone;
    @JsonProperty("Inn")
    public String inn;
    @JsonProperty("OfflineNum")
    public String offlineNum;
    @JsonProperty("CardType")
    public String cardType;
    /**
     * Written with DateSerializer and read with DateDeserializer, so the date survives the JSON
     * text that writeToParcel sends.
     */
    @JsonProperty("DateTimeU")
    @JsonDeserialize(using = DateDeserializer.class)
    @JsonSerialize(using = DateSerializer.class)
    public Date dateTime;
    @JsonProperty("Items")
    public ArrayList<ReceiptItem> items;
    @JsonProperty("VatSum")
    public double vatSum;
    @JsonProperty("VatRate")
    public int vatRate;
    @JsonProperty("UrlQrCode")
    public String URLQRcode;
    @JsonProperty("CashRegisterId")
    public int cashRegisterId;
    @JsonProperty("OfdText")
    public String[] ofdText;
    @JsonProperty("ErrorMessage")
    public String errorMessage;

    /**
     * The OFD lines printed under the receipt.
     */
    @JsonIgnore
    public String[] getOFDPrintText() {
        return ofdText;
    }

    @Override
    public String toString() {
        try {
            return JsonMapper.getInstance().mapper.writeValueAsString(this);
        } catch (IOException e) {
            // If writing fails, Object's default text is returned instead; a Parcel holding that
            // text cannot be parsed again by createFromParcel.
            return super.toString();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole receipt crosses the Parcel as the single JSON string made by toString.
        dest.writeString(toString());
    }

    public static final Creator<Receipt4Print> CREATOR = new Creator<Receipt4Print>() {
        @Override
        public Receipt4Print createFromParcel(Parcel in) {
            try {
                return JsonMapper.getInstance().mapper.readValue(in.readString(), Receipt4Print.class);
            } catch (IOException e) {
                // A string that does not parse back into a receipt turns into an unchecked
                // IllegalStateException that wraps the IOException.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Receipt4Print[] newArray(int size) {
            return new Receipt4Print[size];
        }
    };
}
