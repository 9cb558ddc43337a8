package djoy;

/**
 * The charge plan of one product: the optional premium code and its message text, the plan code
 * and the text sent to it, the note shown to the player, the free count, the price of one message
 * and how many messages were sent.
 */
public final class PlanInfo {
    /**
     * An empty string means the plan has no premium code. With one, the plan needs a different
     * sent count before checkSentCount passes.
     */
    private String premiumCode;
    private String secondaryCode;
    private String planCode;
    private String name;
    private String note;
    private int freeCount;
    /**
     * Price of one message. With 2 per message, a total of 4 needs two messages.
     */
    private int pricePerSms;
    /**
     * Kept with the stored plan across launches. Once the stored count is enough, a launch opens
     * no charge screen.
     */
    private int sentCount;

    public String getPremiumCode() {
        return premiumCode;
    }

    public void setPremiumCode(String premiumCode) {
        this.premiumCode = premiumCode;
    }

    public String getSecondaryCode() {
        return secondaryCode;
    }

    public void setSecondaryCode(String secondaryCode) {
        this.secondaryCode = secondaryCode;
    }

    public String getPlanCode() {
        return planCode;
    }

    public void setPlanCode(String planCode) {
        this.planCode = planCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getFreeCount() {
        return freeCount;
    }

    public void setFreeCount(int freeCount) {
        this.freeCount = freeCount;
    }

    public int getPricePerSms() {
        return pricePerSms;
    }

    public void setPricePerSms(int pricePerSms) {
        this.pricePerSms = pricePerSms;
    }

    public int getSentCount() {
        return sentCount;
    }

    public void setSentCount(int sentCount) {
        this.sentCount = sentCount;
    }
}
