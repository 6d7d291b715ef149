package stubhost.devices;

import stubhost.backend.VisitorRoutes;

/**
 * Stand-in for the resident's phone when the society's IVR calls him about an unknown visitor
 * (older visitor flow, "ivr_call_resident" ENABLED): the resident presses approve or refuse, and
 * the backend stand-in records it for the visit, where the guard's waiting screen reads it.
 * Command: "ivr approve|refuse [VISIT_ID]" (default: the latest visit still waiting).
 */
public final class ResidentIvr {
    private ResidentIvr() {}

    public static void plugIn() {
        stubhost.AppHost.COMMANDS.put("ivr", (host, args) -> {
            String[] p = args.trim().split("\\s+");
            if (!p[0].equals("approve") && !p[0].equals("refuse")) throw new IllegalArgumentException("ivr approve|refuse [VISIT_ID]");
            String visitId = p.length > 1 ? p[1] : VisitorRoutes.waitingVisit();
            if (visitId == null || !VisitorRoutes.answer(visitId, p[0].equals("approve"))) {
                System.out.println("[ivr] no visit waiting for the resident");
            } else {
                System.out.println("[ivr] resident " + (p[0].equals("approve") ? "approved" : "refused") + " visit " + visitId);
            }
        });
    }
}
