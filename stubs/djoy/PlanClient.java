package djoy;

/**
 * Stand-in for the billing service that hands out charge plans; that service is not rebuilt.
 * It returns a plan made from its arguments, without a premium code: the plan code is the
 * service provider id and the message text the imsi followed by the product code. Nothing here
 * sends a message or marks one as sent.
 */
public final class PlanClient {

    private PlanClient() {
    }

    public static PlanInfo fetch(String imsi, String wapUrl, String productCode, String spid, String sentCount) {
        PlanInfo plan = new PlanInfo();
        plan.setPlanCode(spid);
        plan.setName(imsi + productCode);
        plan.setNote(wapUrl);
        plan.setPricePerSms(2);
        return plan;
    }
}
