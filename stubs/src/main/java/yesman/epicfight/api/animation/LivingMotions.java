// Stand-in for Epic Fight's LivingMotions: the motions a patched entity can show.
package yesman.epicfight.api.animation;

public enum LivingMotions { IDLE, AIM, DEATH, BLOCK_SHIELD }
