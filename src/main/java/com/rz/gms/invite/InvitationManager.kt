package com.rz.gms.invite

/**
 * Call invitation manager, held by a logged-in client.
 */
class InvitationManager
