/**
 * Holds an actor's kind, slot, type id and three parameters; for type 3030 the parameters come
 * from Effect.apply on its loaded animation.
 */
final class ActorState {
    byte kind;
    byte slot;
    short typeId;
    short[] params = new short[3];
    
    ActorState(int typeId, byte kind, byte slot) {
        this.typeId = (short) typeId;
        this.kind = kind;
        this.slot = slot;
        if (this.typeId == 3030) {
            ItemData tmp = GameCanvas.loadAnimation(this.typeId);
            Effect.apply(tmp, this.params, (short) Utils.random(0, 1));
        }

    }
}
