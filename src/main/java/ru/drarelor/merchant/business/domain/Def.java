/*
 * Holds one set of terminal and payment settings as enum values, read and written as JSON through
 * Jackson and passed between Android components as a Parcelable. JSON mapping ignores unknown
 * properties and leaves out null fields, while defaults() returns an instance with every field
 * set. writeToParcel and the Parcel constructor handle the seventeen fields by constant name in
 * the same fixed order, so the two must change together.
 */
package ru.drarelor.merchant.business.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.AppMode;
import ru.drarelor.merchant.business.domain.reader.ReaderType;
import ru.drarelor.merchant.common.PaymentType;
import ru.drarelor.merchant.utils.bg.ofd.OFDStatus;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Def implements Parcelable
{
	@JsonProperty("appFiscalizationCard")
	public Requirement appFiscalizationCard;

	@JsonProperty("appFiscalizationCash")
	public Requirement appFiscalizationCash;

	@JsonProperty("appCash")
	public Requirement appCash;

	@JsonProperty("readerType")
	public ReaderType readerType;

	@JsonProperty("ofdRegistrationStatus")
	public OFDStatus ofdRegistrationStatus;

	@JsonProperty("frConfigured")
	public ConfigureResult frConfigured;

	@JsonProperty("printerConfigured")
	public ConfigureResult printerConfigured;

	@JsonProperty("delayedSignature")
	public EnableStatus delayedSignature;

	@JsonProperty("entryPoint")
	public EntryPoint entryPoint;

	@JsonProperty("paymentType")
	public PaymentType paymentType;

	@JsonProperty("fiscalization")
	public DoOption fiscalization;

	@JsonProperty("cashBlock")
	public BlockStatus cashBlock;

	@JsonProperty("cardBlock")
	public BlockStatus cardBlock;

	@JsonProperty("ofdMode")
	public AppMode ofdMode;

	@JsonProperty("cardInterface")
	public CardInterface cardInterface;

	@JsonProperty("signatureRequirement")
	public SignatureRequirement signatureRequirement;

	@JsonProperty("serverConnect")
	public ServerConnectStatus serverConnect;

	/**
	 * Sets all seventeen fields, so the result can be written to a Parcel; for example, the
	 * payment type is card, fiscalization is Do and both blocks are Allowed.
	 */
	public static Def defaults()
	{
		Def d = new Def();
		d.appFiscalizationCard = Requirement.Optional;
		d.appFiscalizationCash = Requirement.Optional;
		d.appCash = Requirement.Optional;

		d.readerType = ReaderType.symeVan;
		d.ofdRegistrationStatus = OFDStatus.REGISTERED_UNDEFINED;

		d.frConfigured = ConfigureResult.NotConfigured;
		d.printerConfigured = ConfigureResult.NotConfigured;
		d.delayedSignature = EnableStatus.Disabled;

		d.entryPoint = EntryPoint.UI;
		d.paymentType = PaymentType.card;
		d.fiscalization = DoOption.Do;
		d.cashBlock = BlockStatus.Allowed;
		d.cardBlock = BlockStatus.Allowed;

		d.ofdMode = AppMode.standard;
		d.cardInterface = CardInterface.Unknown;
		d.signatureRequirement = SignatureRequirement.Unknown;
		d.serverConnect = ServerConnectStatus.Unknown;

		return d;
	}
	
	
    /**
     * name() is called on every field, so each must be non-null. A Def built by the public
     * constructor, or from JSON that lacks a property, keeps that field null and fails here.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
    	dest.writeString(appFiscalizationCard.name());
    	dest.writeString(appFiscalizationCash.name());
    	dest.writeString(appCash.name());
    	dest.writeString(readerType.name());
    	dest.writeString(ofdRegistrationStatus.name());
    	dest.writeString(frConfigured.name());
    	dest.writeString(printerConfigured.name());
    	dest.writeString(delayedSignature.name());
    	dest.writeString(entryPoint.name());
    	dest.writeString(paymentType.name());
    	dest.writeString(fiscalization.name());
    	dest.writeString(cashBlock.name());
    	dest.writeString(cardBlock.name());
    	dest.writeString(ofdMode.name());
    	dest.writeString(cardInterface.name());
    	dest.writeString(signatureRequirement.name());
    	dest.writeString(serverConnect.name());
    }
    
    @Override
    public int describeContents()
    {
    	// Zero, because no field holds a file descriptor.
    	return 0;
    }
    
	/**
	 * Android uses this creator to rebuild Def objects and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<Def> CREATOR = new Parcelable.Creator<Def>()
	{
		@Override
		public Def createFromParcel(Parcel source)
		{
			return new Def(source);
		}
		
		@Override
		public Def[] newArray(int size)
		{
			return new Def[size];
		}
	};

	/**
	 * Leaves every field null. Jackson instantiates through it, and defaults() fills the fields
	 * afterwards.
	 */
	public Def() {}
	
	/**
	 * Reads in exactly the order writeToParcel wrote. valueOf throws IllegalArgumentException for
	 * a string that names no constant, and a changed order would give fields the wrong values.
	 */
	private Def(Parcel in)
	{
		appFiscalizationCard = Requirement.valueOf(in.readString());
		appFiscalizationCash = Requirement.valueOf(in.readString());
		appCash = Requirement.valueOf(in.readString());
		readerType = ReaderType.valueOf(in.readString());
		ofdRegistrationStatus = OFDStatus.valueOf(in.readString());
		frConfigured = ConfigureResult.valueOf(in.readString());
		printerConfigured = ConfigureResult.valueOf(in.readString());
		delayedSignature = EnableStatus.valueOf(in.readString());
		entryPoint = EntryPoint.valueOf(in.readString());
		paymentType = PaymentType.valueOf(in.readString());
		fiscalization = DoOption.valueOf(in.readString());
		cashBlock = BlockStatus.valueOf(in.readString());
		cardBlock = BlockStatus.valueOf(in.readString());
		ofdMode = AppMode.valueOf(in.readString());
		cardInterface = CardInterface.valueOf(in.readString());
		signatureRequirement = SignatureRequirement.valueOf(in.readString());
		serverConnect = ServerConnectStatus.valueOf(in.readString());
	}

	@Override
	public String toString()
	{
		// Because the mapper serializes this object, the class annotations apply and null fields
		// are left out of the pretty-printed text.
		ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
		// This text is returned only when serialization throws an IOException, which is swallowed.
		String s = "Def == null 0_O";
		try
		{
			s = ow.writeValueAsString(this);
		}
		catch(IOException e)
		{}

		return s;
	}
}
